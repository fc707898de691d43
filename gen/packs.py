#!/usr/bin/env python3
"""Writes the game's data packs d1, d2, s7 and s into the directory given as the only argument.

    python3 gen/packs.py target/classes

Each pack is read by GameCore.loadChunks: a u16 little-endian count, count u32 little-endian
offsets (relative to the start of the data, the first one 0, the last one the data's end), then
the chunks back to back. Sprites and fonts are in the form Animation.load reads, text blocks in
the form loadTextBlock reads. The art is a placeholder (each module one flat colour) and the
sounds are short silent clips.
"""
import os
import struct
import sys


# ---------------------------------------------------------------------------------------------
# Packs

def pack(chunks):
    """Joins chunks into a pack; an empty chunk (b'') reads back as null."""
    offsets = [0]
    for chunk in chunks:
        offsets.append(offsets[-1] + len(chunk))
    table = struct.pack('<H', len(offsets)) + b''.join(struct.pack('<I', o) for o in offsets)
    return table + b''.join(chunks)


# ---------------------------------------------------------------------------------------------
# Sprites and fonts (format: header comment of src/main/java/Animation.java)

# The shared palette (Animation.sharedData, /d1 chunk 0): sheets that carry no palettes use it.
SHARED_COLOURS = [
    0x203060,  # 0 splash
    0x205030,  # 1 backdrop, frame 0
    0x502020,  # 2 backdrop, frame 1
    0x808080,  # 3 icons and buttons
    0x6080C0,  # 4 soft-key plates and the selection bar
    0xC0A040,  # 5 markers and arrows
    0x40A040,  # 6 loading bar
    0xE0E0E0,  # 7 white
]

# Text colours of the fonts, one palette each: the code picks them with the font's palette field
# (0 plain, 1 title and selected entry, 3 entry, 4 the link entry, 5 disabled entry, 6 heading).
# Colour 1 of each is the loading bar colour of the title font.
FONT_PALETTES = [
    [0xFFFFFF, 0x40A040],  # 0 white
    [0xFFE040, 0x40A040],  # 1 yellow
    [0xC0C0C0, 0x40A040],  # 2 light grey
    [0xA0C0FF, 0x40A040],  # 3 light blue
    [0xFF9040, 0x40A040],  # 4 orange
    [0x707070, 0x40A040],  # 5 dark grey
    [0x60E0E0, 0x40A040],  # 6 cyan
    [0x80E080, 0x40A040],  # 7 green
]

# Every character a text or the code draws: printable ASCII; the space is drawn as a gap.
FONT_CHARS = [chr(c) for c in range(33, 127)]


def palettes(pals):
    """Palette block: u8 P, u8 C, then P palettes of C colours (R, G, B)."""
    size = len(pals[0]) if pals else 0
    out = struct.pack('<BB', len(pals), size)
    for pal in pals:
        for rgb in pal:
            out += struct.pack('<BBB', rgb >> 16 & 0xFF, rgb >> 8 & 0xFF, rgb & 0xFF)
    return out


def sheet(modules, frames, anims=(), pals=(), font=None):
    """A sheet for Animation.load.

    modules: (width, height, colour index) each; frames: lists of (module, dx, dy), a module
    being drawn centred on (dx, dy); anims: lists of frame numbers; pals: own palettes, none to
    use the shared ones; font: (glyph height, space width, gap, line spacing, {char: frame}).
    """
    out = palettes(list(pals)) if pals else struct.pack('<BB', 0, 0)
    out += struct.pack('<H', len(modules))
    for w, h, colour in modules:
        out += struct.pack('<HHB', w, h, colour)
    out += struct.pack('<H', len(frames))
    for parts in frames:
        out += struct.pack('<B', len(parts))
        for module, dx, dy in parts:
            out += struct.pack('<BbbB', module, dx, dy, 0)
    out += struct.pack('<H', len(anims))
    for steps in anims:
        out += struct.pack('<B', len(steps))
        for frame in steps:
            out += struct.pack('<BBBBB', frame & 0xFF, 0, 0, 0, (frame >> 8 & 3) << 6)
    out += struct.pack('<B', 0)  # no module maps
    height, space, gap, spacing, glyphs = font if font else (0, 0, 0, 0, {})
    out += struct.pack('<BBBBH', height, space, gap, spacing, len(glyphs))
    for char, frame in sorted(glyphs.items()):
        out += struct.pack('<HH', ord(char), frame)
    return out


def backdrop(colours):
    """A full-screen sheet: frame i is one 240x320 module in colours[i], drawn at (120, 160)."""
    return sheet([(240, 320, c) for c in colours], [[(i, 0, 0)] for i in range(len(colours))])


def font(width, height, space, gap, spacing, modules=(), frames=()):
    """A font: the given frames first, then one glyph frame per character, each a flat
    width x height block with its top-left at the frame's anchor."""
    modules = list(modules) + [(width, height, 0)]
    glyph = len(modules) - 1
    frames = list(frames)
    glyphs = {}
    for char in FONT_CHARS:
        glyphs[char] = len(frames)
        frames.append([(glyph, width >> 1, height >> 1)])
    return sheet(modules, frames, pals=FONT_PALETTES, font=(height, space, gap, spacing, glyphs))


def icons(count, anims, special):
    """A sheet of count frames of a 16x16 square, except the frames in special (frame -> parts),
    and anims animations, animation a showing frame a."""
    modules = [
        (16, 16, 3),   # 0 a small square: any icon whose size nothing implies
        (90, 16, 4),   # 1 a soft-key plate behind a label at x 49 or 191, y 308 (bottom)
        (160, 17, 4),  # 2 the selection bar behind a menu entry (entries 21 pixels apart)
        (8, 8, 5),     # 3 a marker beside a menu entry's text
        (12, 12, 5),   # 4 a page arrow
    ]
    frames = [special.get(f, [(0, 0, 0)]) for f in range(count)]
    return sheet(modules, frames, [[a] for a in range(anims)])


# ---------------------------------------------------------------------------------------------
# Text blocks (loadTextBlock(block, data, index) and getText(block, id))

def text_block(strings):
    """Returns (data, index): data holds each string followed by one 0 byte; index is a u16
    count, then per string the u16 offset just past its 0 byte."""
    data = b''
    ends = []
    for s in strings:
        data += s.encode('ascii') + b'\0'
        ends.append(len(data))
    index = struct.pack('<H', len(ends)) + b''.join(struct.pack('<H', e) for e in ends)
    return data, index


def block(number, size, texts):
    """Strings 0..size-1 of a block: texts[id] where given, else "T<block>.<id>"."""
    return text_block([texts.get(i, 'T%d.%d' % (number, i)) for i in range(size)])


# Block 0 (/d1): getText(0, 1) is drawn under the backdrop of screen 2.
TEXT0 = {}

# Block 1 (/d2): menu headers, entries and soft-key labels, by the ids in GameCore.menuItems
# (an entry's id is also its command in executeCommand); 97 means "no label".
TEXT1 = {
    0: 'Main menu',          # row 0 header (screen 6 draws icon 52 in its place)
    1: 'Continue',           # command 1: first unfinished level
    2: 'New game',           # command 2: new game (confirm row 9)
    3: 'Extras',             # command 3: row 8
    4: 'Select level',       # command 4: level list
    6: 'Options',            # command 6: row 2
    8: 'Help',               # command 8: paged help, also its heading
    9: 'More games',         # command 9: the link service entry
    10: 'Credits',           # command 10: scrolling credits, also its heading
    11: 'Quit',              # command 11: quit confirm (row 5)
    12: 'Sound: on',         # toggle 12 shows 12 when sound is on,
    13: 'Sound: off',        # 13 when it is off
    26: 'Erase progress',    # command 26: confirm row 14
    29: 'Pause',             # row 3 header (pause menu)
    31: 'Resume',            # command 0x1F: back to the game
    32: 'Restart level',     # command 0x20: confirm row 16
    33: 'Quit to menu',      # command 0x21: confirm row 4
    34: 'Restart the level?', 35: 'Yes', 36: 'No',      # row 16
    37: 'Quit the game?', 38: 'Yes', 39: 'No',          # row 5
    40: 'Quit to the main menu?', 41: 'Yes', 42: 'No',  # row 4
    43: 'Enable sound?', 44: 'Yes', 45: 'No',           # row 6, at start
    46: 'Extras',                                       # row 8 header
    52: 'Start a new game? Saved progress is lost.',    # row 9, wrapped
    53: 'Yes', 54: 'No',
    58: 'Erase all progress?', 59: 'Yes', 60: 'No',     # row 14, wrapped
    61: 'Select difficulty',                            # row 12 header
    62: 'Difficulty 1', 63: 'Difficulty 2', 64: 'Difficulty 3', 65: 'Difficulty 4',
    66: 'Select', 67: 'Back',                           # row 12 soft keys (0x42, 0x43)
    87: 'Press any key',                                # row 10: the "press a key" screen
    90: 'Back',                                         # soft key, command 0x5A
    91: 'Select',                                       # soft key, command 0x5B
    97: '',                                             # no label
}

# Block 2 (/d2): the rest of the menus' and screens' texts.
CREDITS = [
    'Placeholder data',      # 246
    'Version',               # 247: the code appends " " and MIDlet-Version
    '',
    'Art: placeholder',
    'Sound: placeholder',
    'Text: placeholder',
]
TEXT2 = {
    227: '0',                # parsed by readFlag (0: backdrop frame 0) and the link command (link 0)
    234: 'Loading',          # the loading label, followed by 0 to 3 dots
    240: 'Up and down choose, 5 or the left soft key selects, the right soft key goes back.',
    241: 'About: this build runs on placeholder data.',
    345: 'Next page',        # bottom prompt while more pages follow
    346: 'Press a key',      # bottom prompt on the last page
}
for i, line in enumerate(CREDITS):
    TEXT2[246 + i] = line    # credits: 98 lines, ids 246..343


# ---------------------------------------------------------------------------------------------
# Sounds

def midi_silence():
    """A Standard MIDI File, format 0, one track: a quarter-note rest, then end of track."""
    division = 96                                         # ticks per quarter note
    header = b'MThd' + struct.pack('>IHHH', 6, 0, 1, division)
    events = bytes([division]) + b'\xFF\x2F\x00'          # delta 96, meta event end-of-track
    track = b'MTrk' + struct.pack('>I', len(events)) + events
    return header + track


def amr_silence(frames=5):
    """An AMR-NB file: the magic line, then NO_DATA frames (frame type 15, quality bit set;
    a header byte and no speech bits), 20 ms each."""
    no_data = (15 << 3) | (1 << 2)
    return b'#!AMR\n' + bytes([no_data]) * frames


# ---------------------------------------------------------------------------------------------
# The packs

def pack_d1():
    """Boot pack, preloaded by loadMenuImages."""
    t0 = block(0, 2, TEXT0)
    return pack([
        palettes([SHARED_COLOURS]),   # 0 Animation.sharedData
        backdrop([0]),                # 1 bgSprite2: splash, frame 0 at (120, 160)
        backdrop([1, 2]),             # 2 bgSprite3: boot and menu backdrop, frame readFlag()
        font(8, 12, 5, 1, 2,          # 3 titleSprite: loading bar, frame 10 * progress / 20
             # at (120, 290); frame k (1..10) a bar 20k wide from x 20; also a font
             modules=[(20 * k, 6, 1) for k in range(1, 11)],
             frames=[[]] + [[(k - 1, 10 * k - 100, 0)] for k in range(1, 11)]),
        font(6, 10, 4, 1, 2),         # 4 fontSprite: body text, 12-pixel lines
        font(7, 12, 5, 1, 3),         # 5 bannerSprite: titles, entries and soft-key labels
        t0[0],                        # 6 text block 0, strings
        t0[1],                        # 7 text block 0, index
    ])


def pack_d2():
    """Menu texts, preloaded by initGame and again by loadResources."""
    t1 = block(1, 98, TEXT1)
    t2 = block(2, 347, TEXT2)
    return pack([
        b'',                          # 0 not read
        t1[0],                        # 1 text block 1, strings (initGame)
        t1[1],                        # 2 text block 1, index
        t2[0],                        # 3 text block 2, strings (initGame)
        t2[1],                        # 4 text block 2, index
    ] + [b'\0'] * 8)                  # 5..12 mapLayers[0..7] (loadResources): one cell of tile 0
                                      # each; loadTileMaps replaces the table before it is read


def pack_s7():
    """Menu icon and button sheets, preloaded by advanceStage (1, 2) and runTransition (2)."""
    soft_left = [(1, -71, 45)]
    soft_right = [(1, 71, 45)]
    return pack([
        b'',                          # 0 not read
        icons(120, 32, {              # 1 iconSprite: frames 0..113 drawn, animations 0..23
            1: soft_left, 101: soft_left, 2: soft_right, 102: soft_right,
            105: [(2, 0, 0)],
            79: [(3, 0, 0)], 100: [(3, 0, 0)], 111: [(3, 0, 0)],
            14: [(4, 0, 0)], 15: [(4, 0, 0)], 16: [(4, 0, 0)],
            17: [(4, 0, 0)], 18: [(4, 0, 0)], 19: [(4, 0, 0)],
        }),
        icons(48, 16, {}),            # 2 buttonSprite: frames 28..39 (rating), 32;
    ])                                # animations 0..11 (rating)


def pack_s():
    """Sounds, streamed by createPlayers: ids 0..7 MIDI, 8..30 AMR."""
    return pack([midi_silence() for i in range(8)] + [amr_silence() for i in range(8, 31)])


def main():
    out = sys.argv[1]
    os.makedirs(out, exist_ok=True)
    for name, make in (('d1', pack_d1), ('d2', pack_d2), ('s7', pack_s7), ('s', pack_s)):
        with open(os.path.join(out, name), 'wb') as f:
            f.write(make())


if __name__ == '__main__':
    main()
