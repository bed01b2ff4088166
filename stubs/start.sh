#!/bin/bash
# Stand-in backends for the app: starts the stub server (user API + scorecard API + S3 images, HTTPS on 127.0.0.2:443)
# and mosquitto (AWS IoT stand-in on 127.0.0.3). Usage: stubs/start.sh [stop]
set -e
cd "$(dirname "$0")"
RUN=run
mkdir -p $RUN

stop() {
  for n in backend mosquitto; do
    [ -f $RUN/$n.pid ] || continue
    pid=$(cat $RUN/$n.pid); kill $pid 2>/dev/null || true
    for i in $(seq 1 50); do kill -0 $pid 2>/dev/null || break; sleep 0.1; done
    rm -f $RUN/$n.pid
  done
}
if [ "$1" = stop ]; then stop; echo "stubs stopped"; exit 0; fi
stop

# Certificates: a local CA (trusted by the app via run/truststore.jks) and a server cert for all the names
# (made again when an older one lacks a name).
NAMES="user-api.sample-backend.example scorecard-api.example stub-ats.iot.eu-west-1.amazonaws.com s3.eu-west-1.amazonaws.com s3-eu-west-1.amazonaws.com"
lacks_name() {
  local sans; sans=$(openssl x509 -in $RUN/server.crt -noout -ext subjectAltName 2>/dev/null) || return 0
  for n in $NAMES; do grep -qwF "DNS:$n" <<<"$sans" || return 0; done
  return 1
}
if [ ! -f $RUN/truststore.jks ] || [ ! -f $RUN/server.p12 ] || [ ! -f $RUN/server.key ] || lacks_name; then
  rm -f $RUN/ca.* $RUN/server.* $RUN/truststore.jks
  openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=Stub Local CA" \
    -keyout $RUN/ca.key -out $RUN/ca.crt 2>/dev/null
  openssl req -newkey rsa:2048 -nodes -subj "/CN=stub-backend" -keyout $RUN/server.key -out $RUN/server.csr 2>/dev/null
  printf 'subjectAltName=%s\nbasicConstraints=CA:FALSE\nextendedKeyUsage=serverAuth\n' "$(sed 's/^/DNS:/; s/ /,DNS:/g' <<<"$NAMES")" > $RUN/server.ext
  openssl x509 -req -in $RUN/server.csr -CA $RUN/ca.crt -CAkey $RUN/ca.key -CAcreateserial -days 3650 \
    -extfile $RUN/server.ext -out $RUN/server.crt 2>/dev/null
  cat $RUN/server.crt $RUN/ca.crt > $RUN/server.chain.pem
  openssl pkcs12 -export -in $RUN/server.chain.pem -inkey $RUN/server.key -name server -passout pass:changeit -out $RUN/server.p12
  keytool -importcert -noprompt -alias stub-ca -file $RUN/ca.crt -keystore $RUN/truststore.jks -storetype JKS -storepass changeit >/dev/null
fi

JAR=backend/target/stub-backend.jar
if [ ! -f $JAR ] || [ -n "$(find backend/src backend/pom.xml -newer $JAR)" ]; then
  mvn -q -f backend/pom.xml package
fi

mosquitto -c mosquitto.conf > $RUN/mosquitto.log 2>&1 &
echo $! > $RUN/mosquitto.pid
java -Djava.awt.headless=true -jar $JAR backend/data.json $RUN/server.p12 > $RUN/backend.log 2>&1 &
echo $! > $RUN/backend.pid

for i in $(seq 1 60); do
  kill -0 "$(cat $RUN/backend.pid)" 2>/dev/null && kill -0 "$(cat $RUN/mosquitto.pid)" 2>/dev/null || break
  if curl -s -o /dev/null -m 2 --cacert $RUN/ca.crt --resolve scorecard-api.example:443:127.0.0.2 \
       https://scorecard-api.example/prod/fightnights/boxing && timeout 2 bash -c 'exec 3<>/dev/tcp/127.0.0.3/1883' 2>/dev/null; then
    echo "stubs up: backend https://127.0.0.2:443, broker wss://127.0.0.3:443 and mqtt://127.0.0.3:1883"; exit 0
  fi
  sleep 0.5
done
echo "stubs did not come up; see stubs/run/*.log" >&2
stop
exit 1
