#!/usr/bin/env bash
# Starts the game in MicroEmulator's window on the 240 x 320 device.
# Without a display it starts Xvfb on :99 first. GAME_HOME is the instance's own folder (its
# RecordStore lives there); JAVA_OPTS is passed to java (the Bluetooth settings, for one).
set -e
cd "$(dirname "$0")"
mvn -q compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt
home=${GAME_HOME:-$PWD/target/home}
mkdir -p "$home"
if [ -z "$DISPLAY" ]; then
    export DISPLAY=:99
    xdpyinfo -display :99 >/dev/null 2>&1 || { Xvfb :99 -screen 0 640x800x24 & sleep 2; }
fi
exec java -Duser.home="$home" $JAVA_OPTS -cp "target/classes:$(cat target/cp.txt)" org.microemu.app.Main \
    --logCallLocation false --device org/microemu/device/large/device.xml game.STA
