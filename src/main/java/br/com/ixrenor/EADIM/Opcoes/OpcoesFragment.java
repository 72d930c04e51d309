/*
 * Builds the options screen. It holds the student's name, links to the message board, survey and
 * notification screens, an invite entry, a logout action and, for one app bundle only, a WhatsApp
 * contact link. The view and its listeners are built once per fragment instance and returned as is
 * on later onCreateView calls. Logout clears the auto-login flag in the "MyPreferences" store,
 * marks AppGlobal as logged out and starts LoginActivity through the host activity. MainActivity
 * must be the host, both for opening the invite fragment and for the login request code.
 */
package br.com.ixrenor.EADIM.Opcoes;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import br.com.ixrenor.EADIM.Base.AppGlobal;
import br.com.ixrenor.EADIM.Base.CustomFragment;
import br.com.ixrenor.EADIM.Login.LoginActivity;
import br.com.ixrenor.EADIM.MainActivity;
import br.com.ixrenor.EADIM.R;

import org.json.JSONException;

public class OpcoesFragment extends CustomFragment {
    private View rootView;

    public OpcoesFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if (rootView != null) {
            return rootView;
        }
        rootView = inflater.inflate(R.layout.fragment_opcoes, container, false);

        final TextView tv = rootView.findViewById(R.id.tvAluno);
        try {
            // A null getUserJson lands in the NullPointerException branch, and a missing "name" in
            // the JSONException branch. Both show "..." and a toast asking the user to restart.
            tv.setText(AppGlobal.getInstance().getUserJson().getString("name"));
        } catch (JSONException e) {
            tv.setText("...");
            Toast.makeText(getActivity(), "Erro ao carregar nome do aluno. Reinicie o aplicativo para recarregá-lo. (JSONException)", Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
        catch (NullPointerException ex)
        {
            tv.setText("...");
            Toast.makeText(getActivity(), "Erro ao carregar nome do aluno. Reinicie o aplicativo para recarregá-lo. (NullPointerException)", Toast.LENGTH_LONG).show();
            ex.printStackTrace();
        }
        // Only the bundle whose app_bundle resource matches CONECTARBAHIA, ignoring case, gets the
        // WhatsApp link; every other bundle hides the entry.
        if (getString(R.string.app_bundle).equalsIgnoreCase("CONECTARBAHIA"))
        {
            rootView.findViewById(R.id.tvWhatsApp).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PackageManager pm = getActivity().getPackageManager();
                    try {

                        Intent waIntent = new Intent(Intent.ACTION_VIEW);

                        // NameNotFoundException from this lookup means WhatsApp is absent and
                        // skips to the toast. Otherwise the chat link opens directly in WhatsApp,
                        // with no chooser.
                        pm.getPackageInfo("com.whatsapp", PackageManager.GET_META_DATA);
                        //Check if package exists or not. If not then code
                        //in catch block will be called
                        waIntent.setPackage("com.whatsapp");
                        waIntent.setData(Uri.parse("https://wa.me/5500000000000"));

                        startActivity(waIntent);

                    } catch (PackageManager.NameNotFoundException e) {
                        Toast.makeText(getActivity(), "WhatsApp não instalado", Toast.LENGTH_SHORT).show();
                    }
                }
            });

        }
        else
        {
            // findViewById returns null when the layout has no such view, so the entry is hidden
            // only where it exists.
            if(rootView.findViewById(R.id.tvWhatsApp)!=null)
            {
                rootView.findViewById(R.id.tvWhatsApp).setVisibility(View.GONE);
            }
        }

        rootView.findViewById(R.id.tvMural).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each navigation entry starts its screen as a new activity on top of the host.
                Intent intent = new Intent(rootView.getContext(), RecadosActivity.class);
                getActivity().startActivity(intent);
            }
        });
        rootView.findViewById(R.id.tvPesquisa).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(rootView.getContext(), PesquisaActivity.class);
                getActivity().startActivity(intent);
            }
        });
        rootView.findViewById(R.id.tvNotificacoes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(rootView.getContext(), NotificacoesActivity.class);
                getActivity().startActivity(intent);
            }
        });

        rootView.findViewById(R.id.tvConvidar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ConvidarFragment convidarFragment = new ConvidarFragment();
                ((MainActivity) getActivity()).openFragment(convidarFragment);
            }
        });

        rootView.findViewById(R.id.tvSair).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final SharedPreferences sharedPref = getActivity().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit();
                // The flag is stored as the string "false", not a boolean, and commit writes it
                // synchronously before the login screen starts.
                editor.putString("login_auto", "false");
                editor.commit();
                AppGlobal.getInstance().setLogged(false);

                Intent intent = new Intent(rootView.getContext(), LoginActivity.class);
                // CLEAR_TOP removes any activities above an existing LoginActivity in the task
                // instead of stacking a second one on top.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Starting for result from the activity, not the fragment, delivers the
                // REQUEST_LOGIN result to MainActivity's onActivityResult.
                getActivity().startActivityForResult(intent, MainActivity.REQUEST_LOGIN);
            }
        });

        return rootView;
    }

}
