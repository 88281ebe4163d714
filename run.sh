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
# Bluetooth: the emulator server names the peer and keeps inquiries short.
printf '0B1000000100.deviceName=Photo Peer\ndeviceInquiryDuration=3\ndeviceInquiryRandomDelay=false\n' \
    > "$RUN/bluecove.emulator.properties"
java -cp "$CP" -Dbluecove.emulator.properties="$RUN/bluecove.emulator.properties" \
    com.intel.bluetooth.emu.EmuServer > "$RUN/emuserver.log" 2>&1 &
SERVER=$!
trap 'kill $PEER $SERVER 2>/dev/null || true' EXIT
sleep 2
java -cp "$CP" -Dbluecove.stack=emulator peer.ObexPushPeer "Photo Peer" "$RUN/bt-inbox" > "$RUN/peer.log" 2>&1 &
PEER=$!
# The camera stand-in returns the picture named by PICTURE, or a generated one when it is unset.
PICTURE_OPTION=""
if [ -n "${PICTURE:-}" ]; then PICTURE_OPTION="-Dphotoframe.camera.picture=$PICTURE"; fi
java -cp "$CP" $PICTURE_OPTION \
    -Dbluecove.stack=emulator \
    -Dvideo.snapshot.encodings=encoding=jpeg \
    -Dmicroedition.io.file.FileConnection.version=1.0 \
    -Dfileconn.dir.photos=file:///root1/photos/ \
    -Duser.home="$RUN" \
    -Dphotoframe.mms.outbox="$RUN/mms-outbox" \
    org.microemu.app.Main --impl org.microemu.cldc.file.FileSystem \
    --appclasspath target/photoframe.jar --propertiesjad PhotoFrame.jad MainMIDlet
