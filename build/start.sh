#!/usr/bin/env bash
# Starts the SDK as a host app would: builds it, starts the stub server on this machine, then runs the
# example host app (example/ExampleHost.kt) under Robolectric, which saves a PNG of the screen that opens;
# `build/start.sh screen` runs the screen-text example (example/ExampleScreenText.kt) instead.
# Settings (environment): PORT, KEY, SECRET, PICTURE, OUT, LANGUAGE, SCREEN; see README.md.
set -euo pipefail
cd "$(dirname "$0")/.."
PORT=${PORT:-8765}
KEY=${KEY:-example-key}
SECRET=${SECRET:-example-secret}
PICTURE=${PICTURE:-example/photo.png}
OUT=${OUT:-target/example-screen.png}
LANGUAGE=${LANGUAGE:-fr}
SCREEN=${SCREEN:-example/screen.png}
EXAMPLE=com.photo.example.ExampleHost
[ "${1:-}" = screen ] && EXAMPLE=com.photo.example.ExampleScreenText
B=$PWD/target

mvn -B -q test-compile
CP="$B/test-classes:$B/classes:$(cat "$B/test-classpath.txt")"
java -cp "$CP" com.cylerex.stubs.server.StubServer "$PORT" "$KEY" "$SECRET" &
SERVER=$!
trap 'kill $SERVER 2>/dev/null' EXIT
sleep 2
java -cp "$CP" -Djava.library.path="$B/native" -Drobolectric.usePreinstrumentedJars=false \
  --add-opens java.base/java.io=ALL-UNNAMED \
  -Dcylerex.server="http://127.0.0.1:$PORT/" -Dcylerex.camera.picture="$(realpath -m "$PICTURE")" \
  -Dexample.key="$KEY" -Dexample.secret="$SECRET" -Dexample.png="$OUT" -Dexample.language="$LANGUAGE" -Dexample.screen="$(realpath -m "$SCREEN")" \
  org.junit.runner.JUnitCore $EXAMPLE
