#!/bin/sh
# The start: builds the app, then runs it on the Robolectric device (commands on standard input, see README.md).
# Extra arguments go to the JVM, e.g. ./start.sh -Dadmin.panel.url=http://127.0.0.1:8080/
cd "$(dirname "$0")" && mvn -B -q -DskipTests test-compile < /dev/null >&2 || exit 1
# shot draws with Robolectric's native graphics, whose library the pinned runtime has for x86_64.
[ "$(uname -m)" = x86_64 ] && set -- -Drobolectric.graphicsMode=NATIVE "$@"
exec java -Drobolectric.usePreinstrumentedJars=false "$@" \
    -cp "target/test-classes:target/classes:$(cat target/test-classpath.txt)" com.my.fastervpn.device.Start
