#!/usr/bin/env bash
# Starts the stand-in router and a stand-in host, with the plugin jar in run/HOST/plugins, in one
# private stand-in LAN. Usage: stubs/start.sh bukkit|bungee|velocity|sponge [port]
set -euo pipefail
cd "$(dirname "$0")/.."
case "${1:-}" in
  bukkit) main=standin.BukkitHost ;;
  bungee) main=standin.BungeeHost ;;
  velocity) main=standin.VelocityHost ;;
  sponge) main=standin.SpongeHost ;;
  *) echo "usage: stubs/start.sh bukkit|bungee|velocity|sponge [port]" >&2; exit 2 ;;
esac
if [ "${2:-}" != --inside ]; then
  jar=target/quanotix-upnp-1.0.0.jar
  [ -f "$jar" ] && [ -f target/quanotix-upnp-1.0.0-stubs.jar ] && [ -f target/host-classpath.txt ] || mvn -B -q package -DskipTests
  mkdir -p "run/$1/plugins"
  cp "$jar" "run/$1/plugins/"
  exec stubs/lan.sh "$0" "$1" --inside "${2:-25565}"
fi
export CLASSPATH="target/quanotix-upnp-1.0.0-stubs.jar:$(cat target/host-classpath.txt)"
java standin.Router </dev/null &
router=$!
trap 'kill $router 2>/dev/null; wait $router 2>/dev/null' EXIT
until (exec 3<>"/dev/tcp/$LAN_IP/${ROUTER_PORT:-49000}") 2>/dev/null; do
  kill -0 $router
  sleep 0.2
done
java "$main" "run/$1" "$3"
