#!/usr/bin/env bash
# Starts the NET-BO stand-in (stubs/netbo_stub.py) on localhost and then the app against it, with
# its data in .run/home; stops the stand-in when the app closes. Port: STUB_PORT (default 8443).
set -euo pipefail
cd "$(dirname "$0")/.."
port=${STUB_PORT:-8443}
run=$PWD/.run
mkdir -p "$run/home"
if [ ! -f "$run/trust.jks" ]; then
  openssl req -x509 -newkey rsa:2048 -nodes -days 365 -subj /CN=localhost \
    -addext "subjectAltName=DNS:localhost,IP:127.0.0.1" -keyout "$run/key.pem" -out "$run/cert.pem" 2>/dev/null
  # The JDK's own authorities stay trusted, so Maven still reaches its registry.
  cacerts=$(dirname "$(dirname "$(readlink -f "$(command -v java)")")")/lib/security/cacerts
  cp "$cacerts" "$run/trust.jks"; chmod u+w "$run/trust.jks"
  keytool -importcert -noprompt -alias netbo-stub -file "$run/cert.pem" -keystore "$run/trust.jks" -storepass changeit >/dev/null
fi
python3 stubs/netbo_stub.py "$port" "$run/cert.pem" "$run/key.pem" 2>"$run/stub.log" &
stub=$!
trap 'kill $stub 2>/dev/null' EXIT
sleep 1
base=https://localhost:$port
X64GUIAS_HOME=$run/home X64GUIAS_COMPANIES_URL=$base X64GUIAS_LICENSE_URL=$base/api/check \
X64GUIAS_UPDATE_URL=$base/updates/manifest.json \
MAVEN_OPTS="-Djavax.net.ssl.trustStore=$run/trust.jks -Djavax.net.ssl.trustStorePassword=changeit ${MAVEN_OPTS:-}" \
  mvn -q compile exec:java
