#!/usr/bin/env bash
# Runs a command with the leak-test service stand-in (LeakTestService.java) on this machine. It makes
# the service's certificate when none exists, starts the service and waits until it listens, runs
# the command with a resolver list that has 127.0.0.1 first (in a private mount namespace), then
# stops the service. pom.xml makes the JVM under test trust leaktest.jks.
# Usage: stubs/leaktest/with-service.sh mvn -B test
set -u
dir=$(cd "$(dirname "$0")" && pwd)
store=$dir/leaktest.jks
[ -f "$store" ] || keytool -genkeypair -alias leaktest -keyalg RSA -validity 3650 -dname CN=leaktest.example \
  -ext SAN=dns:leaktest.example -keystore "$store" -storetype jks -storepass leaktest -keypass leaktest || exit 1
log=$(mktemp)
java "$dir/LeakTestService.java" "$store" "$dir/networks.csv" > "$log" 2>&1 &
service=$!
trap 'kill $service' EXIT
until grep -q listening "$log"; do
  kill -0 $service 2> /dev/null || { cat "$log"; exit 1; }
  sleep 0.2
done
resolv=$(mktemp)
{ echo "nameserver 127.0.0.1"; cat /etc/resolv.conf; } > "$resolv"
unshare -m sh -c 'mount --bind "$0" /etc/resolv.conf && exec "$@"' "$resolv" "$@"
