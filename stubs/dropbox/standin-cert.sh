#!/bin/sh
# Build step for the Dropbox stand-in server (test only): makes its self-signed RSA certificate for
# api.dropboxapi.com and content.dropboxapi.com, the keystore it serves it from
# (<test-classes>/dropboxstandin/standin.p12), the SDK's trust file holding only that certificate
# (<test-classes>/com/dropbox/core/trusted-certs.raw: 2-byte length, DER certificate, then 00 00),
# and the hosts file that points both names at 127.0.0.1 (<build>/dropbox-hosts).
# Usage: standin-cert.sh <keytool> <test-classes dir> <build dir>
set -e
KEYTOOL=$1; CLASSES=$2; BUILD=$3
KS=$CLASSES/dropboxstandin/standin.p12
RAW=$CLASSES/com/dropbox/core/trusted-certs.raw
mkdir -p "$CLASSES/dropboxstandin" "$CLASSES/com/dropbox/core" "$BUILD"
echo "127.0.0.1 api.dropboxapi.com content.dropboxapi.com" > "$BUILD/dropbox-hosts"
[ -f "$KS" ] && [ -f "$RAW" ] && exit 0
rm -f "$KS"
"$KEYTOOL" -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname CN=api.dropboxapi.com \
	-ext SAN=dns:api.dropboxapi.com,dns:content.dropboxapi.com -storetype PKCS12 -keystore "$KS" \
	-storepass standin -keypass standin
"$KEYTOOL" -exportcert -alias standin -keystore "$KS" -storepass standin -file "$BUILD/standin.der"
N=$(wc -c < "$BUILD/standin.der")
{ printf "\\$(printf %o $((N / 256)))\\$(printf %o $((N % 256)))"; cat "$BUILD/standin.der"; printf '\0\0'; } > "$RAW"
