#!/usr/bin/env bash
# Builds the game and starts it in MicroEmulator's window (a display is needed).
set -e
cd "$(dirname "$0")"
mvn -B -q package -DskipTests
java -jar target/microemulator.jar --quit --appclasspath target/kart.jar start
