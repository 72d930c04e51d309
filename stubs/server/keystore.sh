#!/usr/bin/env bash
# Stand-in for the app's backend, which can't be had here: makes the stand-in server's TLS key.
# Usage: keystore.sh <output.p12>. Writes a PKCS12 keystore (alias "stub", password "eadim-stub",
# RSA 2048, 10 years, CN=EADIM stand-in) whose SAN lists every host in the hosts file next to this
# script. Does nothing if the output file already exists.
set -euo pipefail

out="${1:?usage: keystore.sh <output keystore path>}"
[ -e "$out" ] && exit 0

hosts_file="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)/hosts"
san=""
while read -r line; do
    line="${line%%#*}"
    set -- $line
    [ $# -ge 2 ] || continue
    shift
    for host in "$@"; do
        san="${san:+$san,}dns:$host"
    done
done < "$hosts_file"
[ -n "$san" ] || { echo "keystore.sh: no hosts in $hosts_file" >&2; exit 1; }

mkdir -p "$(dirname "$out")"
keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 \
    -dname "CN=EADIM stand-in" -ext "SAN=$san,ip:127.0.0.1" \
    -storetype PKCS12 -keystore "$out" -storepass eadim-stub -keypass eadim-stub >/dev/null
