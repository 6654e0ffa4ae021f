#!/usr/bin/env python3
"""Stand-in for the robot controller's MCU, a device: on a pseudo-terminal that LINK points to
it answers UsartUtil's frames (5A A5, length low/high, command or package number, data, XOR of
all bytes before it), each answer computed from what arrived.
  python3 stubs/mcu.py LINK [--version X.Y.Z] [--out FILE] [--noise K] [--drop K] [--flash BYTES] [--split]
Request 80 with N packages: running its firmware it answers 8F 00 and enters its bootloader;
there it answers 8F 01 and waits for N packages. Package k: (k, 01), or (k, 02) when its XOR
fails; no package for 3 s: (k, 00). Finish F0: all N held and fitting its flash, it writes the
image to --out and answers FF 01, else FF 00. FE: its version; FD: a report of its state.
--noise K flips a byte of package K once, --drop K loses it once; --split writes each answer in
two pieces, 50 ms apart. Ends on SIGTERM or after
5 minutes without traffic."""
import argparse, os, pty, select, signal, sys, time, tty


def xor(data):
    x = 0
    for b in data:
        x ^= b
    return x


def frame(*body):
    data = bytes([0x5A, 0xA5, len(body) + 5, 0, *body])
    return data + bytes([xor(data)])


def log(way, f):
    print('mcu:', way, f[:8].hex(' '), '(%d bytes)' % len(f), flush=True)


def serve(fd, a):
    boot, total, held, buf = False, None, {}, b''
    last = since = time.time()

    def send(f):
        log('->', f)
        if a.split:
            os.write(fd, f[:3])
            time.sleep(0.05)
        os.write(fd, f[3:] if a.split else f)

    while True:
        now = time.time()
        if select.select([fd], [], [], 0.1)[0]:
            buf, last = buf + os.read(fd, 4096), now
        elif now - last > 300:
            return
        while len(buf) >= 4:
            n = buf[2] | buf[3] << 8
            if buf[:2] != b'\x5a\xa5' or n < 7:
                buf = buf[1:]
                continue
            if len(buf) < n:
                break
            f, buf = buf[:n], buf[n:]
            log('<-', f)
            k = f[4]
            if k == 0x80:
                if boot:
                    total, held, since = f[5], {}, now
                    send(frame(0x8F, 0x01))
                else:
                    boot = True
                    send(frame(0x8F, 0x00))
            elif k < 0x80 and total is not None:
                if k == a.drop:
                    a.drop = None
                    continue
                if k == a.noise:
                    a.noise = None
                    f = f[:5] + bytes([f[5] ^ 0xFF]) + f[6:]
                if xor(f[:-1]) == f[-1]:
                    held[k] = f[5:-1]
                    send(frame(k, 0x01))
                else:
                    send(frame(k, 0x02))
                since = now
            elif k == 0xF0:
                image = b''.join(held[i] for i in sorted(held))
                ok = total is not None and len(held) == total and len(image) <= a.flash
                if ok:
                    with open(a.out, 'wb') as out:
                        out.write(image)
                    boot = False
                total = None
                send(frame(0xFF, int(ok)))
            elif k == 0xFE:
                send(frame(0xFE, *map(int, a.version.split('.'))))
            elif k == 0xFD:
                send(frame(0xFD, int(boot), len(held)))
        if total is not None and len(held) < total and now - since > 3:
            send(frame(len(held), 0x00))
            total = None


def main():
    p = argparse.ArgumentParser()
    p.add_argument('link')
    p.add_argument('--version', default='1.0.0')
    p.add_argument('--out', default='flashed.bin')
    p.add_argument('--noise', type=int)
    p.add_argument('--drop', type=int)
    p.add_argument('--flash', type=int, default=1 << 20)
    p.add_argument('--split', action='store_true')
    a = p.parse_args()
    master, slave = pty.openpty()  # it keeps the slave open, so the app may close and reopen it
    tty.setraw(slave)
    if os.path.lexists(a.link):
        os.remove(a.link)
    os.symlink(os.ttyname(slave), a.link)
    signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))
    print('mcu: ready on', a.link, 'version', a.version, flush=True)
    try:
        serve(master, a)
    finally:
        os.remove(a.link)


if __name__ == '__main__':
    main()
