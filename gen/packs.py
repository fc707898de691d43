#!/usr/bin/env python3
"""Writes the game's data packs into the directory given as the only argument: d1, d2, s7 and s
(boot, menus, sounds), s1..s6 (the 56 sprite slots), l0a, l0b, l0c (levels and the map band) and
t0..t7 (tile sets).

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


def sheet(modules, frames, anims=(), pals=(), font=None, maps=0):
    """A sheet for Animation.load.

    modules: (width, height, colour index) each; frames: lists of (module, dx, dy), a module
    being drawn centred on (dx, dy), or (element id, dx, dy, 1), a layout element; anims: lists of frame numbers; pals: own palettes, none to
    use the shared ones; font: (glyph height, space width, gap, line spacing, {char: frame});
    maps: number of module maps, each one leaving every module as it is.
    """
    out = palettes(list(pals)) if pals else struct.pack('<BB', 0, 0)
    out += struct.pack('<H', len(modules))
    for w, h, colour in modules:
        out += struct.pack('<HHB', w, h, colour)
    out += struct.pack('<H', len(frames))
    for parts in frames:
        out += struct.pack('<B', len(parts))
        for module, dx, dy, *flags in parts:
            out += struct.pack('<BbbB', module, dx, dy, flags[0] if flags else 0)
    out += struct.pack('<H', len(anims))
    for steps in anims:
        out += struct.pack('<B', len(steps))
        for frame in steps:
            out += struct.pack('<BBBBB', frame & 0xFF, 0, 0, 0, (frame >> 8 & 3) << 6)
    out += struct.pack('<B', maps)
    out += bytes(range(len(modules))) * maps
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


def icons(count, anims, special, layouts={}):
    """A sheet of count frames of a 16x16 square, except the frames in special (frame -> parts)
    and the layout frames in layouts (frame -> anchor y, elements), and anims animations,
    animation a showing frame a, or the square where frame a is a layout."""
    modules = [
        (16, 16, 3),   # 0 a small square: any icon whose size nothing implies
        (90, 16, 4),   # 1 a soft-key plate behind a label at x 49 or 191, y 308 (bottom)
        (160, 17, 4),  # 2 the selection bar behind a menu entry (entries 21 pixels apart)
        (8, 8, 5),     # 3 a marker beside a menu entry's text
        (12, 12, 5),   # 4 a page arrow
    ]
    frames = [special.get(f, [(0, 0, 0)]) for f in range(count)]
    for f, (anchor, elements) in layouts.items():
        frames[f] = [(i, x - 120, y - anchor, 1) if anchor else (i, x, y, 1)
                     for i, x, y in sorted(elements)]
    return sheet(modules, frames, [[0 if a in layouts else a] for a in range(anims)])


# Layout frames of iconSprite (GameCore.drawScreenItems): frame -> (the y it is drawn at, with x
# 120, or None where the code draws it at a moving point; elements (id, x, y), in screen pixels,
# or from that point). Elements are visited in id order.
LAYOUTS = {
    6: (126, [(21, 120, 45), (22, 120, 20)]),                        # level intro (screen 29)
    12: (126, [(17, 120, 20), (18, 120, 50), (19, 20, 250), (20, 100, 250),   # level select
               (21, 130, 250), (22, 155, 250), (23, 180, 250), (24, 205, 250)]),
    13: (257, [(6, 20, 275), (7, 200, 275)]),
    26: (126, [(15, 120, 20)]),                                      # results and extras
    27: (257, [(24, 120, 150), (18, 20, 185), (19, 30, 215), (20, 60, 215), (21, 100, 215),
               (22, 130, 215), (23, 170, 215), (25, 120, 250), (26, 200, 250)]),
    36: (126, [(13, 120, 20), (14, 120, 45), (15, 170, 110), (16, 60, 110)]),   # extras pages
    37: (257, [(8, 120, 170), (9, 120, 210)]),
    38: (126, [(6, 120, 20), (7, 120, 45), (8, 50, 110), (9, 160, 110)]),
    39: (257, [(4, 120, 170), (5, 150, 220), (6, 40, 220)]),
    40: (126, [(37, 120, 20), (38, 150, 45), (39, 20, 45), (40, 155, 45), (41, 120, 75),
               (42, 220, 100), (43, 20, 100), (44, 40, 100), (45, 120, 140), (46, 120, 140)]),
    41: (257, [(28, 120, 180), (29, 220, 205), (30, 20, 205), (31, 40, 205), (32, 120, 240),
               (33, 120, 240)]),
    42: (126, [(20, 120, 28), (21, 120, 126)]),                      # pause
    51: (126, [(10, 120, 230)]),                                     # level end choices
    52: (126, [(2, 120, 60)]),                                       # menu heading
    57: (126, [(10, 120, 100), (11, 120, 80), (12, 120, 170), (13, 120, 200)]),  # menu actors
    67: (126, [(0, 120, 40), (2, 120, 100), (1, 120, 190), (3, 120, 240)]),  # loading
    68: (126, [(4, 120, 190)]),                                      # level locked
    69: (126, [(58, 120, 20), (59, 120, 45), (60, 20, 80), (61, 20, 110), (62, 210, 95)]),
    70: (257, [(63, 120, 170), (64, 20, 220), (65, 20, 245), (66, 210, 232)]),
    74: (126, [(21, 120, 20), (22, 30, 50), (23, 15, 50), (24, 20, 75), (25, 20, 95),
               (26, 20, 115), (27, 20, 135), (28, 220, 75), (29, 220, 95), (30, 220, 115),
               (31, 220, 135), (32, 30, 160), (33, 15, 160), (34, 220, 160)]),
    75: (257, [(19, 30, 190), (20, 15, 190), (21, 220, 190), (22, 30, 220), (23, 15, 220),
               (24, 220, 220)]),
    76: (126, [(40, 120, 20), (41, 150, 50), (42, 15, 50), (43, 155, 50), (44, 120, 80),
               (45, 120, 150), (46, 120, 200)]),
    77: (257, [(6, 120, 240)]),
    82: (126, [(20, 120, 20), (21, 120, 60), (22, 120, 100)]),       # menu page 61
    87: (126, [(6, 120, 20)]),                                       # item list
    88: (None, [(16, -80, 0), (17, -95, 0), (18, -115, 0), (19, 115, 0)]),
    89: (None, [(12, -80, 0), (13, -95, 0)]),
    91: (None, [(2, -80, 0), (3, 80, 0)]),                           # shop rows
    92: (None, [(2, -80, 0), (3, 80, 0)]),
    93: (126, [(6, 120, 20), (7, 10, 100), (8, 230, 100)]),          # shop
    94: (257, [(8, 20, 180), (15, 170, 180), (9, 30, 230), (10, 45, 230), (11, 130, 230),
               (12, 145, 230), (13, 120, 260), (14, 120, 260)]),
    96: (None, [(40, -10, 0)]),
    99: (257, [(3, 120, 275)]),
    103: (126, [(8, 120, 60)]),                                      # ending
    104: (257, [(2, 120, 260)]),
}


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
    47: 'Records',           # command 0x2F: one page per level reached (drawLevelInfo)
    49: 'Unlocks',           # command 0x31: the unlock shop (screen 46, row 15)
    50: 'Statistics',        # command 0x32: the counts page (frames 74 and 75)
    52: 'Start a new game? Saved progress is lost.',    # row 9, wrapped
    53: 'Yes', 54: 'No',
    58: 'Erase all progress?', 59: 'Yes', 60: 'No',     # row 14, wrapped
    61: 'Select difficulty',                            # row 12 header
    62: 'Difficulty 1', 63: 'Difficulty 2', 64: 'Difficulty 3', 65: 'Difficulty 4',
    66: 'Select', 67: 'Back',                           # row 12 soft keys (0x42, 0x43)
    68: 'Unlocks',           # row 15 header; the results screen's soft key to the unlock shop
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
# Sprite slots (/s1../s6): GameCore.sprites[0..55]

# Every slot sheet has the same frame and animation numbers, so that any frame the code draws
# (sprites[4] draws frames up to 244, slot 0 up to 180 on the loading screen) and any animation
# an Actor is set to (actions up to 202) exists: frames 0..255, animation a shows frame a.
SLOT_FRAMES = 256
# Module maps: markUsedModules reads maps 0..5 (slots 51 and 53) and 0, 1, 3 (slot 52).
SLOT_MAPS = 6

# The hero's slots: 51 (most levels) and 53 (levels 2, 5, 8, 12); loadLevelStep step 66.
HERO_SLOTS = (51, 53)

# Colour of each archive's placeholders (one palette of one colour per sheet: the sheets load
# after /d1's shared palettes are dropped, so each carries its own).
SLOT_COLOURS = {
    's1': 0xA0A0A0,  # slots 0-9
    's2': 0xC08040,  # slots 10-29
    's3': 0xC04040,  # slots 30-35
    's4': 0xC040C0,  # slots 36-41
    's5': 0x40C0C0,  # slots 42-50
    's6': 0x4060E0,  # slots 51-55: the hero and his parts
}

# The hero's outfit colours: part set 0 (start), 1 (unlockFlags[9]), 2 (unlockFlags[12]).
OUTFIT_COLOURS = [0x4060E0, 0x40A060, 0xE06040]


def slot_sheet(slot, colour):
    """A slot's sheet: one flat module; a hero slot a 20x40 figure standing on the anchor (a
    world object's position is its feet), every other slot a 16x16 square centred on it."""
    if slot in HERO_SLOTS:
        module, piece = (20, 40, 0), (0, 0, -20)
    else:
        module, piece = (16, 16, 0), (0, 0, 0)
    return sheet([module], [[piece]] * SLOT_FRAMES, [[f] for f in range(SLOT_FRAMES)],
                 pals=[[colour]], maps=SLOT_MAPS)


def part(colours):
    """A palette part for Animation.setPart: u8 count, then the colours (R, G, B)."""
    return struct.pack('<B', len(colours)) + b''.join(
        struct.pack('<BBB', c >> 16 & 0xFF, c >> 8 & 0xFF, c & 0xFF) for c in colours)


# ---------------------------------------------------------------------------------------------
# Tile sets (/t<n>, chunk 0) and tile types (/d2 chunks 5..12)

# Tiles are drawn on a 22-pixel grid in both directions (repaintTiles, drawLayers): 16 map units a
# tile. Each tile set has the same three tile frames, each one 22x22 module with its top-left at
# the cell's corner; a map's index table turns cell bytes into these frame numbers.
TILE_GROUND, TILE_WALL, TILE_BACK = 0, 1, 2
# Tile types (GameCore.getTileType, via tileTypeTables[tile set]): 0 nothing, 1 solid (what
# Actor.snapToFloor stands an object on; floor and walls alike).
TILE_TYPES = {TILE_GROUND: 1, TILE_WALL: 1, TILE_BACK: 0}
# The tile sets the code opens: levelTilesets (3, 4, 5, 7), levelSecondTilesets (6), mapTilesets
# (6, 5, 3, 7, 4); 0..7 are all written, one per /d2 tile type table.
TILESET_COUNT = 8
# Colours per tile set: ground, wall, backdrop (palette 0); palette 1 a darker copy (tilesetSprite
# palette 1).
TILESET_COLOURS = [
    [0x806040, 0x605050, 0x203040],  # 0
    [0x806040, 0x605050, 0x203040],  # 1
    [0x806040, 0x605050, 0x203040],  # 2
    [0x708040, 0x606060, 0x304060],  # 3 levels 0, 1, 3, 5, 7; map band layer 2
    [0x907050, 0x705040, 0x402830],  # 4 levels 2, 6, 11; map band layer 4
    [0x506070, 0x404860, 0x101828],  # 5 levels 8, 9, 12, 13; map band layer 1
    [0x405030, 0x304028, 0x283848],  # 6 every level's back layer but 4; map band layer 0
    [0xA09060, 0x807050, 0x503828],  # 7 levels 4, 10; map band layer 3
]


def tileset(colours):
    """A tile set sheet: frames TILE_GROUND, TILE_WALL, TILE_BACK."""
    dark = [(c >> 1) & 0x7F7F7F for c in colours]
    modules = [(22, 22, TILE_GROUND), (22, 22, TILE_WALL), (22, 22, TILE_BACK)]
    frames = [[(TILE_GROUND, 11, 11)], [(TILE_WALL, 11, 11)], [(TILE_BACK, 11, 11)]]
    return sheet(modules, frames, pals=[colours, dark])


def tile_types():
    """A /d2 tile type table: one byte per tile frame."""
    return bytes(TILE_TYPES[t] for t in (TILE_GROUND, TILE_WALL, TILE_BACK))


# ---------------------------------------------------------------------------------------------
# Maps (/l0a level layers, /l0c map band)

# Cell bytes and the index table that turns them into tile frames (-1: nothing drawn).
CELL_EMPTY, CELL_GROUND, CELL_WALL, CELL_BACK = 0, 1, 2, 3
CELL_TILES = [-1, TILE_GROUND, TILE_WALL, TILE_BACK]


def map_header(cols, rows, index):
    """s16 columns, s16 rows, u8 K, then K s16 tile frames (one per cell byte)."""
    return struct.pack('<hhB', cols, rows, len(index)) + b''.join(
        struct.pack('<h', t) for t in index)


def grid(cols, rows, cell):
    """Cells row by row: cell(column, row) for each."""
    return bytes(cell(x, y) for y in range(rows) for x in range(cols))


# ---------------------------------------------------------------------------------------------
# Levels (/l0a, /l0b): one small level per level index 0..13

LEVEL_COUNT = 14
# Every level: a room of LEVEL_ROWS rows, floor from FLOOR_ROW down, a wall column at each end,
# the hero's start on the floor in START_COLUMN. The camera (made by loadLevelStep, placed by
# enterStage on the hero) shows the hero 72 units from its left and 154 above its top, so the
# start column keeps the view inside the map and 18 rows fill the screen below the floor.
LEVEL_ROWS = 18
FLOOR_ROW = 13
START_COLUMN = 5
# Columns per level.
# Level 8 is long enough for its boss arena (see BOSS_COLUMNS).
LEVEL_COLUMNS = [40, 40, 40, 48, 40, 40, 40, 48, 128, 40, 40, 40, 40, 40]
# Levels that have a second tile set (GameCore.levelSecondTilesets != -1) get a back layer, drawn
# under the main one: backdrop tiles over the whole room. Level 4 has none; its main layer fills
# the air with backdrop tiles itself.
LEVEL_BACK_LAYER = [True, True, True, True, False, True, True, True, True, True, True, True, True,
                    True]


# A level with a door (all but the boss levels, BOSS_KINDS: there the boss's bar reads a bank that
# a door's rebuild empties) has a second scene: a wall column splits the room, and only the doors
# lead across it.
SCENE_WALL_COLUMN = 27


def has_door(level):
    return level not in BOSS_KINDS


def level_cells(level):
    """Main layer: air (empty where a back layer shows through, else backdrop), the floor rows,
    the two end walls and, on levels with a door, the wall between the two scenes."""
    cols = LEVEL_COLUMNS[level]
    air = CELL_EMPTY if LEVEL_BACK_LAYER[level] else CELL_BACK

    def cell(x, y):
        if y >= FLOOR_ROW:
            return CELL_GROUND
        if x == 0 or x == cols - 1 or (x == SCENE_WALL_COLUMN and has_door(level)):
            return CELL_WALL
        return air
    return grid(cols, LEVEL_ROWS, cell)


# Object records (/l0b chunk <level>, read by enterStage and scanLevelObjects): u8 N, then N s16
# values: kind, x, y (pixels, 22 to a tile; enterStage turns them into map units), then values
# 0..19 given to the object. Kind 0 is the hero's start (values 0: starts done, 1 and 4: kept in
# the hero's attributes 1 and 4); kind k > 0 makes an Actor of GameCore.objectKindCodes[k] (actor type
# << 8 | sprite slot), and a kind-1 record's value 5 marks what scanLevelObjects sets in hitMap.
def record(kind, x, y, *values):
    fields = (kind, x, y) + values
    return struct.pack('<B', len(fields)) + b''.join(struct.pack('<h', v) for v in fields)


KIND_HERO_START = 0
# Kind 118: objectKindCodes[118] = 138 << 8 | 254, an object of type 138 without a sheet. The play
# HUD (drawLevelHud) reads the first one on every level: it shows its value 2, then "-3".
KIND_STAGE_LABEL = 118
START_X = START_COLUMN * 22 + 11  # the middle of the start column, in pixels
START_Y = FLOOR_ROW * 22          # the floor's top: a world object's position is its feet


# Kind 1: an enemy (type 19211, sheet 52); value 2 is its energy. Kind 72: an item (type 92,
# sheet 55), counted toward the level's quota; value 1 is its index (0..39) in the saved run on
# levels 3 and 7. Kind 112: the boss of level 1 (type 132, sheet 47); values 13 and 14 are the
# boss bar's maximum and its energy. Kinds 115 and 116: the bosses of levels 2, 5 and 12 (type 135)
# and of levels 8 and 13 (type 136), without a sheet; value 2 is their energy, which Actor also
# takes as the bar's maximum (attributes 24 and 32, beyond the record's values).
KIND_ENEMY = 1
KIND_ITEM = 72
KIND_BOSS = 112
KIND_BOSS_R = 115
KIND_BOSS_S = 116
# The boss record kind of each level that has a boss (the levels GameCore.drawBossHealth knows).
BOSS_KINDS = {1: KIND_BOSS, 2: KIND_BOSS_R, 5: KIND_BOSS_R, 12: KIND_BOSS_R, 8: KIND_BOSS_S,
              13: KIND_BOSS_S}
ENEMY_ENERGY = 30
BOSS_ENERGY = 60
# Columns of the fighting objects, right of the start and of the walking tests' path; level 10
# shows the item quota on the HUD, so it has three items.
ENEMY_COLUMN = 22
ITEM_COLUMNS = [12]
ITEM_COLUMNS_LEVEL10 = [12, 14, 16]
BOSS_COLUMN = 30
# Once the boss is in view on levels 8 and 13 (GameCore.bossStage 1), the camera keeps to an
# arena and holds the hero 16 to 160 units right of the view's left edge: on level 8 that edge
# stays within 1570..1780 units, on level 13 at or below 248 units. There the boss and the level's
# end lie inside the arena (hero x 1586..1940 and at most 408 units).
BOSS_COLUMNS = {8: 105, 13: 20}


def boss_records(level):
    """The level's boss, at its column (BOSS_COLUMN unless BOSS_COLUMNS says), if it has one."""
    kind = BOSS_KINDS.get(level)
    if kind is None:
        return []
    x = PX(BOSS_COLUMNS.get(level, BOSS_COLUMN))
    if kind == KIND_BOSS:
        return [record(kind, x, START_Y, *([0] * 13 + [BOSS_ENERGY, BOSS_ENERGY]))]
    return [record(kind, x, START_Y, 0, 0, BOSS_ENERGY)]


def PX(column):
    """The middle of a column, in pixels."""
    return column * 22 + 11


def level_objects(level):
    """A level's object list. Enemies, items, doors and the level's end are added to this list as
    further records (record(kind, x, y, values...))."""
    items = ITEM_COLUMNS_LEVEL10 if level == 10 else ITEM_COLUMNS
    return b''.join([
        # The hero's start: values 0 (not done), 1 and 4 (attributes 1 and 4) all 0. It stays
        # first: the hero's entry clears the item quota that the items then count.
        record(KIND_HERO_START, START_X, START_Y, 0, 0, 0, 0, 0),
        # The HUD's stage label, at the start; value 2 is the number it shows.
        record(KIND_STAGE_LABEL, START_X, START_Y, 0, 0, 0),
        record(KIND_ENEMY, PX(ENEMY_COLUMN), START_Y, 0, 0, ENEMY_ENERGY),
    ] + [record(KIND_ITEM, PX(column), START_Y, 0, index) for index, column in enumerate(items)]
      + boss_records(level)
      + scene_records(level))


# Kinds 11, 12 and 13: objectKindCodes give types 1025, 1026 and 1027, without a sheet; Actor makes
# them a door, a script trigger and the level's end, each acting when the hero stands on it.
# A door's values: 0 and 1 the target (whole map units, x and feet y), 2 face left there (1) or
# right (0), 3 a command run on arrival (0 none); the hero goes through on a new press of up.
# A trigger's value 0 is the script it starts once (SCRIPT_CAPTIONS). Columns: door A at the left
# of the start scene, the trigger between the walking tests' path (columns 1..6) and the items;
# past the wall the second scene holds door B, the arrival place and the level's end (left of
# where the walking test meets the right wall). Arrival places touch no door, so the up press
# that opened one door does not open the other in the same frame.
KIND_DOOR = 11
KIND_TRIGGER = 12
KIND_LEVEL_END = 13
DOOR_A_COLUMN = 3
TRIGGER_COLUMN = 8
DOOR_B_COLUMN = 28
ARRIVAL_COLUMN = 30
LEVEL_END_COLUMN = 32
# The level's end inside the boss arena of levels 8 and 13 (BOSS_COLUMNS).
LEVEL_END_COLUMNS = {8: 110, 13: 23}


def MU(column):
    """The middle of a column, in whole map units (16 to a tile)."""
    return column * 16 + 8


FLOOR_MU = FLOOR_ROW * 16  # the floor's top in map units: a door's target feet


def scene_records(level):
    """The trigger and the level's end on every level; the two doors on levels with a door."""
    records = [record(KIND_TRIGGER, PX(TRIGGER_COLUMN), START_Y, SCRIPT_CAPTIONS)]
    if has_door(level):
        records += [
            record(KIND_DOOR, PX(DOOR_A_COLUMN), START_Y, MU(ARRIVAL_COLUMN), FLOOR_MU, 0, 0),
            record(KIND_DOOR, PX(DOOR_B_COLUMN), START_Y, MU(START_COLUMN), FLOOR_MU, 0, 0),
        ]
    end = LEVEL_END_COLUMNS.get(level, LEVEL_END_COLUMN)
    return records + [record(KIND_LEVEL_END, PX(end), START_Y)]


# Scripts (/l0b chunk 14 + level): one byte not read, then per script a s16 length and its
# opcodes (runScript). Script 1 is the opening scene that resetState starts on level 0; an empty
# script ends its scene at once. Scripts 0 and 1 are there on every level; more are appended.
# Script 2 (the trigger's): opcode 43 runs handleCommand(cmd, arg): 3 shows caption arg (text
# block 3), 210 halts until the advance key (fire or '5'); the skip key (right soft key) ends the
# scene. It ends with a 1-frame wait (opcode 42), since a halt as the last opcode would end at
# once.
SCRIPT_CAPTIONS = 2


def level_scripts(level):
    scripts = [
        b'',  # 0
        b'',  # 1 opening scene (level 0)
        bytes([43, 3, 1, 43, 210, 0,  # 2: caption 1, halt
               43, 3, 2, 43, 210, 0,  # caption 2, halt
               42, 1]),               # wait a frame, end
    ]
    return b'\0' + b''.join(struct.pack('<h', len(s)) + s for s in scripts)


# Text block 3 (/l0b chunks 28 + level and 42 + level): string 0 is the level's opening text,
# paged by screen 29 before play starts; the rest are the level's messages, by the ids scripts and
# popups give.
LEVEL_TEXT_COUNT = 8


def level_text(level):
    return text_block(['Level %d' % (level + 1)] +
                      ['T3.%d.%d' % (level, i) for i in range(1, LEVEL_TEXT_COUNT)])


# ---------------------------------------------------------------------------------------------
# The map band (/l0c): five layers drawn on top of each other (drawLayers) by the level select
# preview (view x 78 + 132 per level, y 289) and the scrolling map screen; tile sets
# GameCore.mapTilesets[0..4] (6, 5, 3, 7, 4).
BAND_COLUMNS = 96
BAND_ROWS = 24
BAND_GROUND_ROW = 16


def band_cells(layer):
    """Layer 0 backdrop everywhere, layer 1 the ground, layer 2 a wall post at each level's place
    on the band, layers 3 and 4 empty."""
    def cell(x, y):
        if layer == 0:
            return CELL_BACK
        if layer == 1:
            return CELL_GROUND if y >= BAND_GROUND_ROW else CELL_EMPTY
        if layer == 2:
            posts = [(78 + 120 + level * 132) // 22 for level in range(LEVEL_COUNT)]
            return CELL_WALL if x in posts and BAND_GROUND_ROW - 2 <= y < BAND_GROUND_ROW \
                else CELL_EMPTY
        return CELL_EMPTY
    return grid(BAND_COLUMNS, BAND_ROWS, cell)


# ---------------------------------------------------------------------------------------------
# The packs

def pack_d1():
    """Boot pack, preloaded by loadMenuImages."""
    t0 = block(0, 2, TEXT0)
    return pack([
        palettes([SHARED_COLOURS]),   # 0 Animation.sharedData
        backdrop([0]),                # 1 splashSprite: splash, frame 0 at (120, 160)
        backdrop([1, 2]),             # 2 backdropSprite: boot and menu backdrop, frame readFlag()
        font(8, 12, 5, 1, 2,          # 3 loadingBarSprite: loading bar, frame 10 * progress / 20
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
    ] + [tile_types()] * TILESET_COUNT)  # 5..12 tileTypeTables[0..7] (loadResources): tile types
                                      # of tile set 0..7, by tile frame (getTileType)


def pack_s7():
    """Menu icon and button sheets, preloaded by runFullLoadStep (1, 2) and runReloadStep (2)."""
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
        }, LAYOUTS),
        icons(48, 16, {}),            # 2 ratingSprite: frames 28..39 (rating), 32;
    ])                                # animations 0..11 (rating)


def pack_s():
    """Sounds, streamed by createPlayers: ids 0..7 MIDI, 8..30 AMR."""
    return pack([midi_silence() for i in range(8)] + [amr_silence() for i in range(8, 31)])


# Sprite archives: archive, first slot, slot count (loadAllSprites, loadLevelStep steps 3..64).
SPRITE_PACKS = [('s1', 0, 10), ('s2', 10, 20), ('s3', 30, 6), ('s4', 36, 6), ('s5', 42, 9),
                ('s6', 51, 5)]


def pack_sprites(name, first, count):
    """Chunk i is slot first + i."""
    return pack([slot_sheet(first + i, SLOT_COLOURS[name]) for i in range(count)])


def pack_s6():
    """Slots 51..55, then the raw palette parts loadLevelStep (step 65) and loadAllSprites give
    them with setPart."""
    chunks = [slot_sheet(51 + i, SLOT_COLOURS['s6']) for i in range(5)]  # 0..4 slots 51..55
    for outfit in OUTFIT_COLOURS:                # 5..22 slot 51, parts 0..5 of part sets 0, 1, 2
        chunks += [part([outfit])] * 6
    for outfit in OUTFIT_COLOURS:                # 23..40 slot 53, the same
        chunks += [part([outfit])] * 6
    chunks += [part([SLOT_COLOURS['s6']])] * 10  # 41..50 slot 52, parts 0..9
    chunks += [part([SLOT_COLOURS['s6']])] * 6   # 51..56 slot 54, parts 0..5
    chunks += [part([SLOT_COLOURS['s6']])]       # 57 slot 55, part 0
    return pack(chunks)


def pack_tileset(n):
    """/t<n>: chunk 0 the tile set sheet."""
    return pack([tileset(TILESET_COLOURS[n])])


def pack_l0a():
    """Level layers, 4 groups of 14 chunks (loadLevel): main layer header, main layer cells, back
    layer header, back layer cells (empty chunks: no back layer)."""
    main_headers, main_cells, back_headers, back_cells = [], [], [], []
    for level in range(LEVEL_COUNT):
        cols = LEVEL_COLUMNS[level]
        main_headers.append(map_header(cols, LEVEL_ROWS, CELL_TILES))
        main_cells.append(level_cells(level))
        if LEVEL_BACK_LAYER[level]:
            back_headers.append(map_header(cols, LEVEL_ROWS, CELL_TILES))
            back_cells.append(grid(cols, LEVEL_ROWS, lambda x, y: CELL_BACK))
        else:
            back_headers.append(b'')
            back_cells.append(b'')
    return pack(main_headers + main_cells + back_headers + back_cells)


def pack_l0b():
    """Level objects, scripts and text block 3, 4 groups of 14 chunks (loadLevel,
    scanLevelObjects)."""
    texts = [level_text(level) for level in range(LEVEL_COUNT)]
    return pack([level_objects(level) for level in range(LEVEL_COUNT)] +
                [level_scripts(level) for level in range(LEVEL_COUNT)] +
                [t[0] for t in texts] +
                [t[1] for t in texts])


def pack_l0c():
    """The map band (loadTileMaps): per layer i, chunk 2i the header, chunk 2i + 1 the cells."""
    chunks = []
    for layer in range(5):
        chunks += [map_header(BAND_COLUMNS, BAND_ROWS, CELL_TILES), band_cells(layer)]
    return pack(chunks)


def main():
    out = sys.argv[1]
    os.makedirs(out, exist_ok=True)
    packs = [('d1', pack_d1), ('d2', pack_d2), ('s7', pack_s7), ('s', pack_s)]
    packs += [(name, lambda n=name, f=first, c=count: pack_sprites(n, f, c))
              for name, first, count in SPRITE_PACKS if name != 's6']
    packs += [('s6', pack_s6), ('l0a', pack_l0a), ('l0b', pack_l0b), ('l0c', pack_l0c)]
    packs += [('t%d' % n, lambda n=n: pack_tileset(n)) for n in range(TILESET_COUNT)]
    for name, make in packs:
        with open(os.path.join(out, name), 'wb') as f:
            f.write(make())


if __name__ == '__main__':
    main()
