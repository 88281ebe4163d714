#!/usr/bin/env bash
# Starts Photo Frame in MicroEmulator's window, with the stand-ins of stubs/: the camera, the MMS
# outbox, the SMS billing service (refuses every purchase) and a Bluetooth peer on BlueCove's
# emulator stack. Everything it writes goes to run/.
set -eu
cd "$(dirname "$0")"
mvn -q -B -DskipTests package
RUN="$PWD/run"
mkdir -p "$RUN/.microemulator/filesystem/root1/photos" "$RUN/mms-outbox" "$RUN/bt-inbox"
H=target/host
CP="target/photoframe-stubs.jar:$H/microemulator-2.0.4.jar:$H/microemu-jsr-75-2.0.4.jar:$H/bluecove-2.1.0.jar:$H/bluecove-emu-2.1.0.jar"
# Bluetooth: the emulator server names the peer and keeps inquiries short. It listens on the first
# free port from 18500 (its default 8090 may be taken), which the peer and MicroEmulator are given.
printf '0B1000000100.deviceName=Photo Peer\ndeviceInquiryDuration=3\ndeviceInquiryRandomDelay=false\n' \
    > "$RUN/bluecove.emulator.properties"
BT_PORT=18500
while (: < "/dev/tcp/127.0.0.1/$BT_PORT") 2>/dev/null; do BT_PORT=$((BT_PORT + 1)); done
java -cp "$CP" -Dbluecove.emulator.properties="$RUN/bluecove.emulator.properties" \
    com.intel.bluetooth.emu.EmuServer --port "$BT_PORT" > "$RUN/emuserver.log" 2>&1 &
SERVER=$!
PEER=""
# The peer leaves first, while the server that it says goodbye to is still up.
stop_bluetooth() {
    if [ -n "$PEER" ]; then kill "$PEER" 2>/dev/null && wait "$PEER" 2>/dev/null || true; fi
    kill "$SERVER" 2>/dev/null || true
}
trap stop_bluetooth EXIT
trap 'exit 130' INT TERM
for i in $(seq 100); do
    if (: < "/dev/tcp/127.0.0.1/$BT_PORT") 2>/dev/null; then break; fi
    sleep 0.2
done
sleep 1
java -cp "$CP" -Dbluecove.stack=emulator -Dbluecove.emu.rmiRegistryPort="$BT_PORT" \
    peer.ObexPushPeer "$RUN/bt-inbox" > "$RUN/peer.log" 2>&1 &
PEER=$!
# The camera stand-in returns the picture named by PICTURE, or a generated one when it is unset.
PICTURE_OPTION=""
if [ -n "${PICTURE:-}" ]; then PICTURE_OPTION="-Dphotoframe.camera.picture=$PICTURE"; fi
java -cp "$CP" $PICTURE_OPTION \
    -Dbluecove.stack=emulator -Dbluecove.emu.rmiRegistryPort="$BT_PORT" \
    -Dvideo.snapshot.encodings=encoding=jpeg \
    -Dmicroedition.io.file.FileConnection.version=1.0 \
    -Dfileconn.dir.photos=file:///root1/photos/ \
    -Duser.home="$RUN" \
    -Dphotoframe.mms.outbox="$RUN/mms-outbox" \
    org.microemu.app.Main --impl org.microemu.cldc.file.FileSystem --resizableDevice 240 320 \
    --appclasspath target/photoframe.jar --propertiesjad PhotoFrame.jad MainMIDlet
