#!/usr/bin/env bash
# The private stand-in LAN. Usage: stubs/lan.sh COMMAND [ARGS...], as root. Runs COMMAND in a
# network namespace of its own, with a veth pair whose end holds LAN_IP (10.47.0.2) and a multicast
# route. Nothing routes out: WaifUPnP's SSDP multicast never leaves the machine.
set -euo pipefail
if [ "${1:-}" != --inside ]; then
  exec unshare -n "$0" --inside "$@"
fi
shift
export LAN_IP=${LAN_IP:-10.47.0.2}
ip link set lo up
ip link add lan0 type veth peer name lan1
ip addr add "$LAN_IP/24" dev lan0
ip link set lan0 up
ip link set lan1 up
ip route add 224.0.0.0/4 dev lan0
exec "$@"
