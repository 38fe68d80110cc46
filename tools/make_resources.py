#!/usr/bin/env python3
"""Writes the game's resources into src/main/resources, in the formats the game's readers parse.

Run from anywhere: python3 tools/make_resources.py (Python 3, standard library only).
The game's own art, wording and data are lost; everything here is a plain placeholder made for
this build: blank or flat images of the sizes the drawing code needs, a small pixel font, text
lines that show their text id, and the plainest game data that lets each job run.
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


# ---- PNG: 8-bit palette, index 0 transparent -------------------------------------------------

def chunk(kind, data):
    return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))


def png(w, h, pixels, colours, stored=True):
    """pixels(x, y) -> palette index. stored=True writes one stored deflate block, because the
    game flips and recolours its images in place on those bytes (DisplayUtil.applyTransform)."""
    raw = b''.join(b'\0' + bytes(pixels(x, y) for x in range(w)) for y in range(h))
    if stored:
        assert len(raw) <= 65535, (w, h)
        data = b'\x78\x9c\x01' + struct.pack('<HH', len(raw), len(raw) ^ 0xffff) + raw \
            + struct.pack('>I', zlib.adler32(raw))
    else:
        data = zlib.compress(raw, 9)
    plte = b''.join(bytes(c) for c in colours)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 3, 0, 0, 0))
            + chunk(b'PLTE', plte) + chunk(b'tRNS', b'\0') + chunk(b'IDAT', data)
            + chunk(b'IEND', b''))


def blank(w, h):
    return png(w, h, lambda x, y: 0, [(0, 0, 0)], stored=False)


# ---- containers /0 ../9: count, cumulative record ends, records (big-endian) ------------------

def container(records):
    out, end = [struct.pack('>I', len(records))], 0
    for r in records:
        end += len(r)
        out.append(struct.pack('>I', end))
    return b''.join(out + records)


# ---- fonts (records 0..3): a 3x5 pixel font, each glyph row one octal digit ----------------------

GLYPHS = {
    ' ': '00000', '!': '22202', '"': '55000', '#': '57575', '%': '51245', "'": '22000',
    '(': '24442', ')': '21112', '*': '05250', '+': '02720', ',': '00024', '-': '00700',
    '.': '00002', '/': '11244', '0': '75557', '1': '26227', '2': '71747', '3': '71317',
    '4': '55711', '5': '74717', '6': '74757', '7': '71122', '8': '75757', '9': '75717',
    ':': '02020', '<': '12421', '=': '07070', '>': '42124', '?': '71302', 'A': '25755',
    'B': '65656', 'C': '34443', 'D': '65556', 'E': '74647', 'F': '74644', 'G': '34553',
    'H': '55755', 'I': '72227', 'J': '11152', 'K': '55655', 'L': '44447', 'M': '57755',
    'N': '65555', 'O': '25552', 'P': '65644', 'Q': '25563', 'R': '65655', 'S': '34216',
    'T': '72222', 'U': '55557', 'V': '55552', 'W': '55775', 'X': '55255', 'Y': '55222',
    'Z': '71247', '[': '64446', ']': '31113', '_': '00007',
}
# ranges (first char, length); lower case reuses the upper-case shapes
RANGES = [(32, 64), (97, 26)]


def font(scale):
    """Font data record as GameCore's (InputStream, byte[]) constructor reads it."""
    chars = [chr(c) for first, n in RANGES for c in range(first, first + n)]
    shapes = [GLYPHS.get(c.upper(), '00000') for c in chars]
    adv, rowh, per_row = 4 * scale + 1, 7 * scale, 30   # spacing -1 is set by loadObject
    rows = [shapes[i:i + per_row] for i in range(0, len(shapes), per_row)]
    w, h = adv * per_row, rowh * len(rows)

    def pixel(x, y):
        r, c = y // rowh, x // adv
        gx, gy = (x % adv) // scale, (y % rowh) // scale - 1
        if c >= len(rows[r]) or gx > 2 or not 0 <= gy < 5:
            return 0
        return (int(rows[r][c][gy], 8) >> (2 - gx)) & 1
    page = png(w, h, pixel, [(0, 0, 0), (255, 255, 255)], stored=False)
    # byte 5 is what drawString subtracts from y: 0, as its callers pass the top of the line
    out = bytes([0, 0, 0, 100, rowh, 0, 0, len(rows)])
    out += b''.join(bytes([rowh, len(r)]) for r in rows)
    out += struct.pack('<H', len(shapes)) + bytes([adv, 0]) * len(shapes)
    out += struct.pack('<H', len(RANGES)) + b''.join(struct.pack('<HB', f, n) for f, n in RANGES)
    return out + struct.pack('>H', len(page)) + page


# palette header of a font page: 3 sets of 1 colour (white, yellow, grey) = palette columns 0..2
FONT_HEADER = bytes([3, 1, 255, 255, 255, 255, 220, 0, 150, 150, 150])


# ---- texts (record 12): 375 lines, little-endian end offsets then big-endian UTF-16 -------------

# Tokens the code substitutes into (stringAt(token) is searched for in the source text); each token
# line is "[id]" and each source line carries the tokens the code replaces in it.
SOURCES = {
    36: [37, 38], 65: [63], 68: [69], 73: [69], 75: [82], 77: [83], 79: [84], 81: [85],
    102: [103], 125: [69], 127: [129, 130, 132], 128: [129, 130, 131], 136: [137], 138: [139],
    197: [214, 200], 198: [214, 200, 201], 199: [214, 200, 201, 202], 326: [200],
    327: [200, 201], 328: [200, 201, 202], 344: [69], 365: [366], 144: [69], 145: [69],
    133: [134], 135: [134],
}
# tutorial headers (missionTable) show a stat value in token 214
for t in [330, 331, 332] + list(range(334, 342)) + list(range(346, 350)) + list(range(352, 358)) \
        + [359, 361, 362]:
    SOURCES[t] = [214]
# the move-list page: one line per move, its keys (token 304 + 2i) and kinds (305 + 2i)
PAGES = {363: [(304 + 2 * i, 305 + 2 * i) for i in range(11)]}


def texts():
    tokens = set(t for ts in SOURCES.values() for t in ts) | set(t for ps in PAGES.values() for p in ps for t in p)
    lines = []
    for i in range(375):
        s = '[%d]' % i if i in tokens else 'T%d' % i
        s = ' '.join([s] + ['[%d]' % t for t in SOURCES.get(i, [])])
        lines.append(s + ''.join('\n[%d] [%d]' % pair for pair in PAGES.get(i, [])))
    ends, n = b'', 0
    for s in lines:
        n += len(s)
        ends += struct.pack('<H', n)
    return ends + ''.join(lines).encode('utf-16-be')


# ---- image banks (record 4 block table + blobs in file 1) ----------------------------------------

GREY, CLEAR, DARK, LIGHT = 1, 0, 2, 3
# bank -> list of (width, height, fill) per frame; sizes from the drawing code that uses them
BANKS = {
    # the fight HUD (GameScreen.buildLayout): frame edges and corners, vitality bar (lag, back,
    # bar, cap), power bar (back, bar, cap), star; the bars' backs are opaque so a bar can shrink
    1: [(8, 2, GREY), (2, 2, GREY), (2, 2, GREY), (2, 4, GREY), (8, 2, GREY), (8, 6, GREY),
        (8, 6, DARK), (8, 6, GREY), (2, 10, GREY), (8, 3, DARK), (8, 3, GREY), (2, 7, GREY),
        (5, 5, GREY)],
    7: [(16, 16, CLEAR)],
    8: [(16, 16, CLEAR)],
    # menus (loaded with them): scrollbar, arrows, card frame, then the bars' fills (RowMenu's
    # experience bar, the sheet's stats): frame 10 the old value, frame 11 the gain over it
    10: [(16, 16, CLEAR), (6, 3, GREY), (6, 4, GREY), (6, 3, GREY), (6, 3, GREY), (6, 2, GREY),
         (6, 3, GREY), (5, 9, GREY), (5, 9, GREY), (40, 40, CLEAR), (1, 7, GREY), (1, 7, LIGHT),
         (16, 16, CLEAR), (16, 16, CLEAR), (16, 16, CLEAR)],
    14: [(14, 14, GREY)] * 4,
    16: [(120, 60, CLEAR)],
    17: [(16, 16, CLEAR)] * 4,
    18: [(16, 16, CLEAR)] * 4,
    19: [(16, 16, CLEAR)] * 10,
    20: [(32, 16, CLEAR)] * 5,
    21: [(32, 16, CLEAR)] * 5,
    22: [(32, 16, CLEAR)] * 5,
    24: [(32, 16, CLEAR)] * 5,
    # frame 12 is the fighter sheet's panel, drawn at (8, 23) under its texts, bars and buttons:
    # opaque, so a changed value or a moved selection paints over the old one
    25: [(8, 4, GREY), (8, 8, GREY), (120, 24, CLEAR), (48, 16, CLEAR), (8, 8, CLEAR),
         (16, 16, CLEAR), (8, 8, CLEAR), (8, 8, GREY), (8, 4, GREY), (8, 4, GREY), (8, 8, CLEAR),
         (80, 8, CLEAR), (224, 272, DARK), (7, 7, GREY), (7, 7, GREY), (7, 7, GREY), (7, 7, GREY),
         (16, 16, CLEAR), (8, 8, CLEAR), (8, 8, CLEAR)],
    9: [(14, 14, GREY)], 11: [(26, 6, GREY)], 12: [(16, 8, GREY)], 13: [(20, 20, GREY)],
    15: [(20, 30, GREY)],
    2: [(32, 32, GREY)], 3: [(32, 32, GREY)], 4: [(32, 32, GREY)], 5: [(32, 32, GREY)],
    6: [(32, 32, GREY)],
    29: [(110, 100, CLEAR), (60, 8, CLEAR), (36, 8, CLEAR)],
    30: [(120, 48, CLEAR), (93, 40, CLEAR), (96, 32, CLEAR), (24, 24, CLEAR), (96, 48, CLEAR),
         (93, 20, CLEAR), (16, 16, CLEAR), (93, 8, CLEAR), (93, 8, CLEAR)],
}
DEFAULT_BANK = [(8, 8, CLEAR)]
# fighter types 0..4 draw from banks 31..35 (layoutRecords): head, torso, legs, arm, as flat blocks
FIGHTER_FRAMES = [(10, 10, GREY), (16, 22, GREY), (16, 24, GREY), (18, 6, GREY)]
FIGHTER_COLOURS = [(200, 60, 60), (60, 90, 200), (60, 170, 60), (200, 160, 40), (150, 60, 170)]
for t, c in enumerate(FIGHTER_COLOURS):
    BANKS[31 + t] = FIGHTER_FRAMES
SETS = {31 + t: [c, tuple(v // 2 for v in c), tuple(255 - v // 2 for v in c), (220, 220, 220)]
        for t, c in enumerate(FIGHTER_COLOURS)}


def bank_blob(frames, sets):
    """Frames side by side in one palette PNG; 4 palette sets so every palette column exists."""
    w = sum(f[0] for f in frames)
    h = max(f[1] for f in frames)
    xs = [sum(f[0] for f in frames[:i]) for i in range(len(frames))]

    def pixel(x, y):
        for fx, (fw, fh, fill) in zip(xs, frames):
            if fx <= x < fx + fw:
                return fill if y < fh else 0
        return 0
    palette = [(0, 0, 0), sets[0], (48, 48, 48), (240, 200, 40)]
    # a bank too big for one stored block (25, with the sheet's panel) is compressed: the game
    # flips image bytes only for the flipped rows it asks for, and bank 25 it asks for unflipped
    image = png(w, h, pixel, palette[:max(2, 1 + max(f[2] for f in frames))],
                stored=(w + 1) * h <= 65535)
    extra = bytes([len(sets), 1]) + b''.join(bytes(c) for c in sets) + bytes([2])
    rects = b''.join(struct.pack('>hhhh', x, 0, fw, fh) for x, (fw, fh, _) in zip(xs, frames))
    return bytes([14]) + struct.pack('>I', len(extra)) + extra + struct.pack('>I', len(image)) \
        + image, rects


GREYS = [(128, 128, 128), (160, 64, 64), (64, 64, 160), (64, 160, 64)]


def block_table(nbanks):
    head, rects, blobs = [bytes([nbanks])], [], []
    for b in range(nbanks):
        blob, r = bank_blob(BANKS.get(b, DEFAULT_BANK), SETS.get(b, GREYS))
        head.append(struct.pack('>hi', len(r), 1 << 16 | b) + struct.pack('>H', 3) + b'b%02d' % b)
        rects.append(r)
        blobs.append(blob)
    r = b''.join(rects)
    return b''.join(head) + struct.pack('>h', len(r)) + r, blobs


# ---- fight data ----------------------------------------------------------------------------------

def stats():
    """Record 13: per fighter type vitality, power, speed, start level and block factor (percent),
    then 15 level rows {u32 experience threshold, stat points the level gives, combo limit}.
    Every fighter gets the same middling values."""
    out = bytes([10] * 5 + [5] * 5 + [10] * 5 + [0] * 5 + [50] * 5)
    for level in range(15):
        out += struct.pack('>Ibb', level * level * 3000, 3, 2 + level // 5)
    return out


KEYS = 21   # key ids 0..20 (KeyEventQueue.toKeyCode): '5' is 13, '3' is 11


def key_chains():
    """Record 14: per fighter type, 7 bytes per key: the move rows a key runs in turn, -1 ends."""
    chain = [[-1] * 7 for _ in range(KEYS)]
    chain[13][:2], chain[11][:2] = [0, 2], [1, 3]
    return bytes([KEYS]) + bytes(b & 255 for b in sum(chain, [])) * 5


# move rows 0..9: combo inputs stored as 0..6 = keys '6','4','2','8','5','3','1'; '5' and '3' alone
# start rows 0 and 1; pressed during them, '5' follows up with row 2 or 0 and '3' with row 1 or 3
# (bytes 8 and 9, and the same rows as next states, bytes 10 and 11, which the lessons' chain rows
# read); rows 0..3 make the fighter hit flinch (reaction 0), so a chained move lands too, and the
# others knock it down (1); row 8 lands only on a falling fighter and row 9 is the meter special
# (their kinds are special in the fight code)
COMBOS = [[4], [5], [], [], [0, 4], [0, 5], [1, 4], [1, 5], [2, 4], [0, 0, 4]]
FOLLOW = {0: [2, 1], 1: [0, 3]}


def moves():
    """Record 15: per fighter type 10 rows x {hit kind, active until (-1 always), speed, power,
    reaction, 3 combo steps, 2 follow-up moves, 3 next states}."""
    rows = b''
    for r, combo in enumerate(COMBOS):
        steps = (combo + [-1, -1, -1])[:3]
        rows += bytes(b & 255 for b in [r % 3, -1, 2, 5 + r, int(r > 3)] + steps
                      + FOLLOW.get(r, [-1, -1]) * 2 + [-1])
    return rows * 5


def ai_scripts():
    """Record 5 (readOffsets): u8 entry count, u16 BE entry ends, then the entries. An entry is
    records {action, (column, value) pairs, -1}, then -1; each of the 8 columns has 1 value."""
    # actions: 1 walk in, 3 side-step, 4 guard, 10 + key = the move chain of key 13 or 11 (record 14)
    entry = [1, 0, 5, -1, 3, 0, 2, -1, 4, 0, 2, -1, 23, 0, 4, -1, 21, 0, 4, -1, -1]
    data = bytes(b & 255 for b in entry)
    return bytes([1]) + struct.pack('>H', len(data)) + data


ANIMATIONS = 25   # animation ids 0..24 (initSlot)


def animation(frames, ms):
    """{LE duration ms, frame count, attach count 0}, (frames + 1) x {first glyph, frame flags},
    then the glyphs {code, x, y}; frames = list of (glyphs, flags)."""
    starts, glyphs = [0], []
    for g, _ in frames:
        glyphs += g
        starts.append(len(glyphs))
    flags = [f for _, f in frames] + [0]
    return (struct.pack('<H', ms) + bytes([len(frames), 0])
            + b''.join(bytes([st, fl]) for st, fl in zip(starts, flags))
            + b''.join(bytes([c, x, y]) for c, x, y in glyphs))


def layout(blocks, sizes, anchor=(0, 0)):
    """A layout record (loadSpriteData): header {sheet width 40, x anchor, y anchor, mode, n1, n2},
    n1 glyph codes per bank slot, n2 LE block lengths, then the n2 blocks (animations)."""
    return (bytes([40, anchor[0], anchor[1], 0, len(sizes), len(blocks)]) + bytes(sizes)
            + b''.join(struct.pack('<H', len(b)) for b in blocks) + b''.join(blocks))


def fighter():
    """Animations 0..24 of a fighter: glyph codes 0..3 = head, torso, legs, arm of its bank.
    Moves (9..18) have 3 frames; flag 1 marks the hit frame (the end of an animation is bit 7).
    The fall (3: a knock-down, a round's loser) has 3 frames over 0.6 s, after which the fighter
    gets up (state 7 ends on a frame past the first); a kind-8 move lands on it meanwhile."""
    def pose(reach):
        return [(0, 11, 0), (1, 8, 10), (2, 8, 32), (3, 14 + reach, 14)]
    blocks = []
    for a in range(ANIMATIONS):
        if 9 <= a <= 18:
            blocks.append(animation([(pose(0), 0), (pose(8), 1), (pose(0), 0)], 300))
        elif a == 3:
            blocks.append(animation([(pose(0), 0)] * 3, 600))
        else:
            blocks.append(animation([(pose(0), 0)], 100))
    return layout(blocks, [len(FIGHTER_FRAMES), 0, 0, 0, 0], (20, 56))  # anchored at the feet


def avatar():
    """The profile avatar (layoutRecords records 5 and 6, loaded at byteBuffer 0, at most 251 bytes):
    poses 0..3, one frame each; glyph codes 0..2 = the layer's part banks (15, 9, 11 or 13, 12)."""
    pose = [(0, 10, 14), (1, 13, 0), (2, 7, 18)]
    return layout([animation([(pose, 0)], 100)] * 4, [1, 1, 1, 0, 0])


def main():
    os.makedirs(OUT, exist_ok=True)
    table, blobs = block_table(36)
    file0 = [FONT_HEADER, font(1), FONT_HEADER, font(2), table, ai_scripts()] + [b''] * 6 \
        + [texts(), stats(), key_chains(), moves()]
    files = {0: file0, 1: blobs, 2: [fighter()] * 5 + [avatar(), avatar()]}
    for n in range(10):
        with open(os.path.join(OUT, str(n)), 'wb') as f:
            f.write(container(files.get(n, [])))
    with open(os.path.join(OUT, 'loading.png'), 'wb') as f:
        f.write(blank(140, 16))
    with open(os.path.join(OUT, 'softb_back.png'), 'wb') as f:
        f.write(blank(40, 16))


if __name__ == '__main__':
    main()
