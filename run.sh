#!/bin/bash
# Start the server stand-in or the MIDlet in MicroEmulator (see README.md).
#   ./run.sh server [port]      chat server stand-in on 127.0.0.1 (default port 8080); its push
#                               settings (--tcp-port, --helo-port, --sms-port) may follow the port
#   ./run.sh client [jad]       the MIDlet in MicroEmulator's window (default client.jad)
set -e
cd "$(dirname "$0")"
[ -d target/classes/ui ] || mvn -q -B compile
[ -f target/cp.txt ] || mvn -q -B dependency:build-classpath -Dmdep.includeScope=runtime -Dmdep.outputFile=target/cp.txt
CP="target/classes:$(cat target/cp.txt)"
case "$1" in
  server) exec java -cp target/classes standin.ChatServer --port "${2:-8080}" "${@:3}" ;;
  client) exec java -cp "$CP" org.microemu.app.Main ui.Main --propertiesjad "${2:-client.jad}" ;;
  *) echo "usage: $0 server [port [options]] | client [jad]"; exit 2 ;;
esac
