#!/usr/bin/env bash
# Makes the TLS material of the stand-in server (stubs/stubserver) in target/stubserver/, once:
#   server.p12      its key and self-signed certificate for the app's two host names
#   truststore.p12  that certificate, for -Djavax.net.ssl.trustStore
#   hosts           the names mapped to 127.0.0.1, for -Djdk.net.hosts.file
# Both stores use the password "stubserver". Running it again keeps what is there.
set -euo pipefail
cd "$(dirname "$0")/.."
dir=target/stubserver
pass=stubserver
names="eugm.fsm-host.example api.fsm-api.example"
mkdir -p "$dir"
if [ ! -f "$dir/server.p12" ]; then
    keytool -genkeypair -alias stubserver -keyalg RSA -keysize 2048 -validity 3650 \
        -dname "CN=eugm.fsm-host.example" \
        -ext "SAN=dns:eugm.fsm-host.example,dns:api.fsm-api.example,dns:localhost" \
        -keystore "$dir/server.p12" -storetype PKCS12 -storepass "$pass" -keypass "$pass"
    rm -f "$dir/truststore.p12"
fi
if [ ! -f "$dir/truststore.p12" ]; then
    keytool -exportcert -alias stubserver -keystore "$dir/server.p12" -storetype PKCS12 \
        -storepass "$pass" -rfc -file "$dir/server.crt"
    keytool -importcert -noprompt -alias stubserver -file "$dir/server.crt" \
        -keystore "$dir/truststore.p12" -storetype PKCS12 -storepass "$pass"
fi
# The machine's own name stays resolvable for code that looks up the local host.
echo "127.0.0.1 $names localhost $(hostname 2>/dev/null || true)" > "$dir/hosts"
