#!/usr/bin/env bash
# Runs a command in a private mount namespace whose /dev has /dev/ttyS2 for the serial devices'
# stand-in (stubs/serial/serial_devices.py): until the stand-in binds its pseudo-terminal there, no
# device answers at /dev/ttyS2. The machine's own /dev is left as it is.
#   tools/serial-namespace.sh COMMAND [ARGS...]
set -euo pipefail
if [ "${SERIAL_NAMESPACE:-}" != 1 ]; then
  export SERIAL_NAMESPACE=1
  exec unshare -m --propagation private "$0" "$@"
fi
host_dev=$(mktemp -d)
mount --rbind /dev "$host_dev"
mount -t tmpfs -o mode=755 tmpfs /dev
for node in null zero random urandom tty; do
  touch "/dev/$node"
  mount --bind "$host_dev/$node" "/dev/$node"
done
mkdir /dev/pts /dev/shm
mount -t devpts -o newinstance,ptmxmode=0666 devpts /dev/pts
ln -s pts/ptmx /dev/ptmx
ln -s /proc/self/fd /dev/fd
ln -s /proc/self/fd/0 /dev/stdin
ln -s /proc/self/fd/1 /dev/stdout
ln -s /proc/self/fd/2 /dev/stderr
touch /dev/ttyS2
mount --bind /dev/null /dev/ttyS2
exec "$@"
