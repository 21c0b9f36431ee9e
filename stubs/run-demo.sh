#!/usr/bin/env bash
# Starts the stand-ins (auth and decoding servers on loopback, an ID card built from CARD_FILE, a
# USB reader, a paired Bluetooth reader, the phone's NFC), starts the app under Robolectric, presses
# the button of the way (otg, bt or nfc), lets the read finish and prints what the screen shows.
set -euo pipefail
usage="usage: stubs/run-demo.sh otg|bt|nfc CARD_FILE"
way=${1:?$usage}
card=$(realpath "${2:?$usage}")
case "$way" in otg|bt|nfc) ;; *) echo "$usage" >&2; exit 2;; esac
cd "$(dirname "$0")/.."
mkdir -p target
if ! mvn -B -ntp test -Dtest=DemoRun -Dsurefire.failIfNoSpecifiedTests=false \
    -Ddemo.way="$way" -Ddemo.card="$card" -Ddemo.out="$PWD/target/demo-screen.txt" > target/demo.log 2>&1; then
  tail -n 40 target/demo.log >&2
  exit 1
fi
cat target/demo-screen.txt
