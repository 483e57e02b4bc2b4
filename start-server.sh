#!/usr/bin/env bash
# Builds the plug-in and starts the stand-in server with it, its console on this terminal.
# Usage: bash start-server.sh [run folder]   (default: a new folder under run/; an existing one is reused)
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -ntp -q package -DskipTests
run=$(realpath -m "${1:-run/$(date +%Y%m%d-%H%M%S)}")
mkdir -p "$run/plugins"
cp plugin/target/YuPay.jar "$run/plugins/YuPay.jar"
server=stubs/target/standin-1.0.0-server.jar

# The gateways' stand-in: its keys, and the plug-in settings that make both providers start.
java -cp "$server" standin.gateway.GatewayStandIn setup "$run"
printf '127.0.0.1 openapi.alipay.com api.mch.weixin.qq.com localhost %s\n' "$(hostname)" > "$run/hosts"
java -cp "$server" standin.gateway.GatewayStandIn serve "$run" &
gateway=$!
trap 'kill "$gateway" 2>/dev/null' EXIT

java -Djdk.net.hosts.file="$run/hosts" -Djavax.net.ssl.trustStore="$run/gateway/gateway.p12" \
  -Djavax.net.ssl.trustStorePassword=standin -Djavax.net.ssl.trustStoreType=PKCS12 \
  -jar "$server" "$run"
