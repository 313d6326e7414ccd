#!/usr/bin/env python3
"""Stand-in for the kiosk's two serial devices at /dev/ttyS2 (devices that are not to be had here):
the spring vending board and the QR code reader, on one pseudo-terminal bound over /dev/ttyS2.

They are told apart by the speed the app sets: at 115200 baud the board answers each valid frame
(A8 len ... sum FE, sum being the low byte of all bytes before it) with a valid frame of its own and
stays silent on anything else; at 9600 baud the QR reader sends each line typed on this console as
one code, in one write.

Run it inside the private mount namespace of tools/serial-namespace.sh, where /dev is the
namespace's own: the machine's /dev is never touched. It prints "ready" once /dev/ttyS2 is its.
"""
import os
import select
import subprocess
import sys
import termios
import tty

PORT = "/dev/ttyS2"
BOARD_SPEED = termios.B115200


def frame(body):
    """A8, the length, the body, the sum of all bytes so far, FE."""
    data = bytes([0xA8, len(body) + 4]) + bytes(body)
    return data + bytes([sum(data) & 0xFF, 0xFE])


def answer_frames(buffer):
    """The board's answers to the valid frames at the start of buffer, and what is left unread."""
    answers = []
    while buffer:
        start = buffer.find(0xA8)
        if start < 0:
            return answers, b""
        buffer = buffer[start:]
        if len(buffer) < 2:
            break
        length = buffer[1]
        if not 6 <= length <= 256:
            buffer = buffer[1:]
            continue
        if len(buffer) < length:
            break
        candidate = buffer[:length]
        if candidate[-1] == 0xFE and candidate[-2] == sum(candidate[:-2]) & 0xFF:
            command, row, col = candidate[2], candidate[-4], candidate[-3]
            print(f"spring board: command {command:#04x}, row {row}, column {col}: done", flush=True)
            answers.append(frame([command, 0x00]))
            buffer = buffer[length:]
        else:
            buffer = buffer[1:]
    return answers, buffer


def main():
    master, slave = os.openpty()
    tty.setraw(master)
    attrs = termios.tcgetattr(master)
    attrs[3] &= ~termios.ECHO  # the app must not read its own frames back
    termios.tcsetattr(master, termios.TCSANOW, attrs)
    subprocess.run(["mount", "--bind", os.ttyname(slave), PORT], check=True)
    print("ready: type a QR code and Enter to send it; Ctrl-D to stop", flush=True)
    pending = b""
    try:
        while True:
            readable, _, _ = select.select([master, sys.stdin], [], [])
            if master in readable:
                try:
                    data = os.read(master, 1024)
                except OSError:
                    data = b""
                if termios.tcgetattr(master)[5] == BOARD_SPEED:
                    answers, pending = answer_frames(pending + data)
                    for reply in answers:
                        os.write(master, reply)
            if sys.stdin in readable:
                line = sys.stdin.readline()
                if not line:
                    break
                code = line.strip()
                if code:
                    os.write(master, code.encode())
                    print(f"QR reader: sent {code}", flush=True)
    finally:
        subprocess.run(["umount", PORT])


if __name__ == "__main__":
    main()
