/*
 * Builds an invite screen that offers one shared message, made from the app name and site string
 * resources, through e-mail, SMS, WhatsApp or the system share sheet. The view, its listeners and
 * the message are created once per fragment instance and reused by later onCreateView calls. Every
 * click listener reads the mensagem field set here. The fragment must be hosted by MainActivity,
 * since its title is set through a cast to that class.
 */
package br.com.ixrenor.EADIM.Opcoes;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import br.com.ixrenor.EADIM.Base.AppGlobal;
import br.com.ixrenor.EADIM.Base.CustomFragment;
import br.com.ixrenor.EADIM.MainActivity;
import br.com.ixrenor.EADIM.R;

import java.util.List;

import org.json.JSONException;

public class ConvidarFragment extends CustomFragment {
    private View rootView;
    private String mensagem;

    public ConvidarFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if (rootView != null) {
            // Returning the cached view keeps the listeners already attached and skips rebuilding
            // the message and setting the title again.
            return rootView;
        }
        ((MainActivity) getActivity()).setFragmentTitle("Convidar");
        mensagem = String.format("Venha você tambem utilizar o Aplicativo %s.\nBaixe aqui %s",
                getString(R.string.app_name), getString(R.string.site));
        rootView = inflater.inflate(R.layout.fragment_convidar, container, false);

        final TextView tv = rootView.findViewById(R.id.tvAluno);
        try {
            // A user JSON without "name" throws JSONException, which is only printed and leaves
            // the label with its layout text.
            tv.setText(AppGlobal.getInstance().getUserJson().getString("name"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        rootView.findViewById(R.id.tvEmail).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                Intent intent = new Intent(Intent.ACTION_SEND);
                // The message/rfc822 type narrows the matching activities to e-mail clients.
                intent.setType("message/rfc822");
                intent.putExtra(Intent.EXTRA_SUBJECT, String.format("Aplicativo %s", getString(R.string.app_name)));
                intent.putExtra(Intent.EXTRA_TEXT   , mensagem);



                PackageManager manager = getActivity().getPackageManager();
                // The plain intent is queried before it is wrapped, because a chooser intent
                // resolves to the system chooser even with no e-mail app; an empty result shows
                // the toast instead.
                List<ResolveInfo> infos = manager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                if(infos.size() > 0){
                    try {
                        startActivity(Intent.createChooser(intent, "Enviar email..."));
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(rootView.getContext(), "Nenhum cliente de email instalado.", Toast.LENGTH_SHORT).show();
                    }
                }
                else {
                    Toast.makeText(rootView.getContext(), "Nenhum cliente de email instalado.", Toast.LENGTH_SHORT).show();
                }
            }
        });
        rootView.findViewById(R.id.tvMessage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // The "sms:" URI with no number opens the messaging app's composer, and
                    // "sms_body" prefills the text. Any exception, not only a missing app, ends in
                    // the same toast.
                    Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:"));
                    it.putExtra("sms_body", mensagem);
                    startActivity(it);
                } catch(Exception e) {
                    e.printStackTrace();
                    Toast.makeText(rootView.getContext(), "Nenhum aplicativo de mensagens instalado.", Toast.LENGTH_SHORT).show();
                }
            }
        });
        rootView.findViewById(R.id.tvWhatsApp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PackageManager pm = getActivity().getPackageManager();
                try {

                    Intent waIntent = new Intent(Intent.ACTION_SEND);
                    waIntent.setType("text/plain");

                    // getPackageInfo throws NameNotFoundException when WhatsApp is not installed,
                    // which jumps to the toast before anything starts; setPackage then limits the
                    // chooser to that one app.
                    pm.getPackageInfo("com.whatsapp", PackageManager.GET_META_DATA);
                    //Check if package exists or not. If not then code
                    //in catch block will be called
                    waIntent.setPackage("com.whatsapp");
                    waIntent.putExtra(Intent.EXTRA_TEXT, mensagem);

                    startActivity(Intent.createChooser(waIntent, "Compartilhar com"));

                } catch (PackageManager.NameNotFoundException e) {
                    Toast.makeText(getActivity(), "WhatsApp não instalado", Toast.LENGTH_SHORT).show();
                }
            }
        });
        rootView.findViewById(R.id.tvMais).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The text/plain type with subject and text is offered through the system chooser
                // to any app that accepts it.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, String.format("Aplicativo %s", getString(R.string.app_name)));
                shareIntent.putExtra(Intent.EXTRA_TEXT, mensagem);

                startActivity(Intent.createChooser(shareIntent, "Compartilhar com"));
            }
        });
        return rootView;
    }

}
