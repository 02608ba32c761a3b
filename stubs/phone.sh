#!/usr/bin/env bash
# Starts the app on the phone stand-in (stubs/core/com/galmevia/app/Phone.java), which reads a
# user's actions from standard input, one a line. JAVA_OPTS reaches its JVM.
set -e
cd "$(dirname "$0")/.."
mvn -q -B test-compile >&2 </dev/null
exec java $JAVA_OPTS -Drobolectric.usePreinstrumentedJars=false --add-opens java.base/java.io=ALL-UNNAMED \
    -cp "target/test-classes:target/classes:target/monitor/classes.jar:$(cat target/classpath.txt)" \
    org.junit.runner.JUnitCore com.galmevia.app.Phone
