#!/usr/bin/env bash
# The start command: builds the app, then runs it under Robolectric (com.quadelix.lplayer.Launcher).
# Arguments: files or folders to copy into the device's storage (a video file opens in the player).
# Standard input: user actions, one per line (see Launcher). Screens are saved in target/screens/.
set -euo pipefail
cd "$(dirname "$0")/.."
if [ ! -f target/test-classes/com/quadelix/lplayer/Launcher.class ] || [ -n "$(find src stubs pom.xml -newer target/test-classes/com/quadelix/lplayer/Launcher.class -print -quit)" ]; then
  mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/test-classpath.txt >&2 </dev/null
fi
[ -f target/test-classpath.txt ] || mvn -B -q dependency:build-classpath -Dmdep.outputFile=target/test-classpath.txt >&2 </dev/null
args=()
for f in "$@"; do args+=("$(realpath "$f")"); done
exec java -Drobolectric.usePreinstrumentedJars=false -Djava.library.path=target/native \
  -cp "target/test-classes:target/classes:$(cat target/test-classpath.txt)" com.quadelix.lplayer.Launcher "${args[@]}"
