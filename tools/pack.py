#!/usr/bin/env python3
# 把 tools/lng.txt 和 tools/maps.txt 写成 src/main/resources/dat/lng 和 dat/m。
# 用法：python3 tools/pack.py
import os
import struct

here = os.path.dirname(os.path.abspath(__file__))
out = os.path.join(here, '..', 'src', 'main', 'resources', 'dat')


def lines(name):
    with open(os.path.join(here, name), encoding='utf-8') as source:
        return [line.rstrip('\n') for line in source if line.strip() and not line.startswith('# ')]


def pack_language():
    strings = {}
    for line in lines('lng.txt'):
        number, _, text = line.partition(' ')
        strings[int(number)] = text
    table = ' _-' + ''.join(chr(c) for c in range(0x21, 0x7f) if chr(c) not in '_-.') + '.'
    for text in strings.values():
        for char in text:
            if char not in table:
                table += char
    data = struct.pack('>b', 1) + struct.pack('>H', len(table.encode('utf-8'))) + table.encode('utf-8')
    for number in range(1, 276):
        text = strings.get(number, '')
        data += struct.pack('>h', len(text)) + b''.join(struct.pack('>h', table.index(c)) for c in text)
    with open(os.path.join(out, 'lng'), 'wb') as target:
        target.write(data)


# grid letter: object type, loot kind, loot amount
objects = {'#': (11, 0, 0), 'L': (6, 0, 0), 'T': (7, 0, 0), 'S': (0, 1, 3), 'C': (1, 2, 2),
           'D': (3, 3, 1), 'P': (5, 4, 2), 'B': (22, 0, 0)}


def pack_map(block):
    tiles = bytearray(26)
    scripts = {}
    grid = []
    for line in block:
        words = line.split()
        if words[0] == 'tiles25':
            tiles[25] = int(words[1])
        elif words[0] == 'script':
            scripts[int(words[1])] = [int(a) | int(d) << 3 for a, d in (w.split(':') for w in words[2:])]
        else:
            grid.append(line)
    found = []
    base = (0, 0)
    for row, text in enumerate(grid):
        for column, char in enumerate(text):
            if char == 'B':
                base = (column, row)
            if char in objects:
                kind, content, amount = objects[char]
                found.append(bytes([kind, column, row, 0, 0, content, amount]))
    data = bytes([len(grid[0]), len(grid), base[0], base[1]]) + bytes(tiles) + bytes([len(found)]) + b''.join(found)
    for kind in range(1, 5):
        data += bytes(scripts[kind])
    return struct.pack('>h', len(data)) + data


def pack_maps():
    blocks = []
    for line in lines('maps.txt'):
        if line == 'map':
            blocks.append([])
        else:
            blocks[-1].append(line)
    with open(os.path.join(out, 'm'), 'wb') as target:
        target.write(b''.join(pack_map(block) for block in blocks))


pack_language()
pack_maps()
