#!/usr/bin/env python3
"""Builds the game's resources from the readable files beside it.

python3 data/build.py OUTDIR writes OUTDIR/1.pkg (from pkg.txt), OUTDIR/help.bin (from help.txt),
the blank placeholder images of images.txt and the silent tracks /1.mid ... /7.mid.
"""
import os, struct, sys, zlib

HERE = os.path.dirname(os.path.abspath(__file__))


def text(s):
    # A length in 16-bit big-endian, then UTF-16 little-endian characters.
    return struct.pack('>h', len(s)) + s.encode('utf-16-le')


def unescape(s):
    return s.replace('\\n', '\n')


def read_pkg(path):
    labels, strings, dialogs, numbers = {}, {}, {}, {}
    section, current = None, None
    for raw in open(path, encoding='utf-8'):
        line = raw.rstrip('\n')
        if not line.strip() or line.startswith('#'):
            continue
        if line.startswith('['):
            head = line.strip('[]').split()
            section = head[0]
            if section == 'dialog':
                current = dialogs.setdefault(int(head[1]), [])
            continue
        key, _, value = line.partition('\t')
        if section == 'labels':
            labels[int(key)] = unescape(value)
        elif section == 'strings':
            strings[int(key)] = unescape(value)
        elif section == 'dialog':
            current.append((int(key), unescape(value)))
        elif section == 'numbers':
            numbers[int(key)] = int(value.split('#')[0])
    return labels, strings, dialogs, numbers


def build_pkg(path):
    labels, strings, dialogs, numbers = read_pkg(path)
    nl = max(labels) + 1
    first = nl
    table0 = [text(labels.get(i, '')) for i in range(nl)]
    table1 = [text(strings.get(i, '')) for i in range(first, max(strings) + 1)]
    table2, table3 = [], []
    for d in range(max(dialogs) + 1):
        stages = dialogs.get(d) or [(35, '……')]
        refs = []
        for code, line in stages:
            refs.append(len(table2))
            table2.append(struct.pack('>h', code) + text(line))
        table3.append(struct.pack('>h', len(refs)) + b''.join(struct.pack('>h', r) for r in refs))
    table4 = [b''.join(struct.pack('>h', numbers.get(i, 0)) for i in range(max(numbers) + 1))]
    tables = [table0, table1, table2, table3, table4]
    label_data = b''.join(table0)
    rest = b''.join(b''.join(t) for t in tables[1:])
    first_entry, offsets, count = [], [], 0
    for n, t in enumerate(tables):
        first_entry.append(count)
        pos = 0 if n == 0 else sum(len(b''.join(u)) for u in tables[1:n])
        for entry in t:
            offsets.append(pos)
            pos += len(entry)
        count += len(t)
    header = struct.pack('>hh', len(tables), count)
    for n in range(len(tables)):
        header += struct.pack('>hh', first_entry[n], len(label_data) if n == 0 else 0)
    header += b''.join(struct.pack('>h', o) for o in offsets)
    body = header + label_data + rest
    if len(body) > 32767:
        sys.exit('1.pkg is too large: %d bytes' % len(body))
    return struct.pack('>h', len(body)) + body


def utf(s):
    b = s.encode('utf-8')
    return struct.pack('>H', len(b)) + b


def build_help(path):
    parts = open(path, encoding='utf-8').read().split('\n[about]\n')
    # The help text ends with a new line, so the key guide that the form appends starts a line.
    return utf(parts[0] + "\n") + utf(parts[1].rstrip("\n"))


def png(w, h, rgb):
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)
    row = b'\0' + bytes(rgb) * w
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(row * h)) + chunk(b'IEND', b''))


# A type-0 MIDI file with one empty track: a tempo, a rest of one beat, the end.
SILENT_MIDI = (b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', 11)
               + b'\x00\xff\x51\x03\x07\xa1\x20' + b'\x60\xff\x2f\x00')


def main():
    out = sys.argv[1]
    os.makedirs(out, exist_ok=True)
    with open(os.path.join(out, '1.pkg'), 'wb') as f:
        f.write(build_pkg(os.path.join(HERE, 'pkg.txt')))
    with open(os.path.join(out, 'help.bin'), 'wb') as f:
        f.write(build_help(os.path.join(HERE, 'help.txt')))
    for line in open(os.path.join(HERE, 'images.txt'), encoding='utf-8'):
        if line.strip() and not line.startswith('#'):
            name, w, h, colour = line.split()[:4]
            c = int(colour, 16)
            with open(os.path.join(out, name), 'wb') as f:
                f.write(png(int(w), int(h), (c >> 16, c >> 8 & 255, c & 255)))
    for n in range(1, 8):
        with open(os.path.join(out, '%d.mid' % n), 'wb') as f:
            f.write(SILENT_MIDI)


if __name__ == '__main__':
    main()
