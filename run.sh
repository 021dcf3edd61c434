#!/usr/bin/env bash
# Builds the game and starts it in MicroEmulator's window (a display is needed), with the
# high-score stand-in beside it: the emulator reaches it as its HTTP proxy on this machine.
set -e
cd "$(dirname "$0")"
PORT=${PORT:-8090}
mvn -B -q package -DskipTests
# the game's key, then its build's name and key, as GameEngine holds them
java stubs/HighscoreServer.java "$PORT" g4Tr9KwE KART176=b7Qx2LmZ &
server=$!
trap 'kill $server' EXIT
java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$PORT" -jar target/microemulator.jar --quit --appclasspath target/kart.jar start
