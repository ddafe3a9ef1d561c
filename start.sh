#!/usr/bin/env bash
# The start command: builds the app, then runs MainActivity on the Android host (Robolectric).
# Optional argument: the app's default server address (MainActivity.deftServer).
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -B test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/classpath.txt </dev/null >&2
exec java -Drobolectric.usePreinstrumentedJars=false --add-opens java.base/java.io=ALL-UNNAMED -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" \
  com.VelteRia.myapplication.Host "$@"
