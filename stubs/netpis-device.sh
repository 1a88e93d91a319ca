#!/bin/bash
# Starts the NetPis device stand-in (NetPisDevice.java) in the network namespace "netpis", which
# it first makes when missing: a veth link with 10.201.0.1/24 on this host and 10.201.0.2/24 on
# the device. Arguments: TYPE ID VERSION TOOL_IP OUT_DIR (TOOL_IP is 10.201.0.1). Needs root.
set -e
here=$(cd "$(dirname "$0")" && pwd)
if ! ip netns list | grep -qw netpis; then
    ip netns add netpis
fi
if ! ip link show netpis0 > /dev/null 2>&1; then
    ip link add netpis0 type veth peer name netpis1 netns netpis
    ip addr add 10.201.0.1/24 broadcast 10.201.0.255 dev netpis0
    ip link set netpis0 up
    ip netns exec netpis ip addr add 10.201.0.2/24 broadcast 10.201.0.255 dev netpis1
    ip netns exec netpis ip link set netpis1 up
    ip netns exec netpis ip link set lo up
fi
exec ip netns exec netpis java -cp "$here/../target/classes" "$here/NetPisDevice.java" "$@"
