#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AARs that maven-dependency-plugin copied to
# target/aars, puts their classes in target/classes, makes R and target/resources.ap_ with aapt,
# and makes the key pair of the server stand-in (stubs/server) and the trust store the tests use.
set -euo pipefail
cd "$(dirname "$0")"
T=target
mkdir -p "$T/classes" "$T/generated-sources/r"

res_args=(-S src/main/res)
packages=()
for aar in "$T"/aars/*.aar; do
    dir="${aar%.aar}"
    rm -rf "$dir"
    unzip -q -o "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        unzip -q -o "$dir/classes.jar" -d "$T/classes"
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
    fi
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    [ -n "$pkg" ] && packages+=("$pkg")
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml "${res_args[@]}" \
    --extra-packages "$extra" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$T/generated-sources/r" -F "$T/resources.ap_"

keys="$T/keys"
if [ ! -f "$keys/truststore.jks" ]; then
    mkdir -p "$keys"
    keytool -genkeypair -keyalg RSA -keysize 2048 -validity 3650 -alias standin \
        -dname CN=cita.sergas.es -ext SAN=dns:cita.sergas.es \
        -keystore "$keys/server.jks" -storepass standin -keypass standin -noprompt
    keytool -exportcert -alias standin -keystore "$keys/server.jks" -storepass standin -file "$keys/server.cer"
    keytool -importcert -alias standin -file "$keys/server.cer" \
        -keystore "$keys/truststore.jks" -storepass standin -noprompt
fi
