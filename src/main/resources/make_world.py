#!/usr/bin/env python3
"""Writes the world data of BraveFable into this folder (the jar root).

Run: python3 make_world.py   (standard library only; it rewrites every file listed below)

What it writes
  maps      map03 (prologue), map18 (first town), map2 (field): .bin, .map, .title each
  sprites   player, npc, smith, monster0, monster14, box, effect5, magiceffect, levelup,
            effect6, effect4, magic0..7, magic11..15: .anu each (StageLoader's format)
  images    the PNGs those files name: flat-colour placeholders, no drawn figures

The screens' art (KeyPad, Logo*, key, title*, stateui*, gameui*, shuzi*, dialog*, mission,
loading*, spritename) and the sounds are written elsewhere, not here.

All binary files are read by java.io.DataInputStream: big-endian, signed; a UTF string is a
2-byte length followed by its UTF-8 bytes (readUTF).
"""
import os
import struct
import zlib

OUT = os.path.dirname(os.path.abspath(__file__))
TILE = 24                    # tile width and height in pixels (every map)


def utf(s):
    b = s.encode('utf-8')
    return struct.pack('>H', len(b)) + b


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


# ---------------------------------------------------------------------------------------------
# PNG (RGBA, 8 bit): "/<name>.png", loaded by ResourceLoader
# ---------------------------------------------------------------------------------------------
def png(name, w, h, rgb, alpha=255, margin=1):
    """A w x h image of one flat colour; a `margin`-pixel transparent frame around it."""
    rows = b''
    for y in range(h):
        row = b'\x00'                                    # filter type 0
        for x in range(w):
            inside = margin <= x < w - margin and margin <= y < h - margin
            row += bytes(rgb) + bytes([alpha]) if inside else b'\x00\x00\x00\x00'
        rows += row

    def chunk(kind, body):
        return (struct.pack('>I', len(body)) + kind + body
                + struct.pack('>I', zlib.crc32(kind + body) & 0xffffffff))
    data = (b'\x89PNG\r\n\x1a\n'
            + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows, 9))
            + chunk(b'IEND', b''))
    write(name + '.png', data)


def shade(rgb, k):
    """rgb made lighter (k > 0) or darker (k < 0) by k steps of 18, for item codes."""
    return tuple(max(0, min(255, c + 18 * k)) for c in rgb)


# ---------------------------------------------------------------------------------------------
# .anu sprite file (layout at the top of StageLoader.java)
#   byte layerCount; per layer: short clipCount, clips (short x, y, w, h)
#   short sequenceCount; per sequence: short frameCount; per frame:
#     short delay; byte partCount; parts (byte layer, short clip, short dx, short dy, byte transform)
#     short bx, by, bw, bh (body rect, 0s = none); short ax, ay, aw, ah (attack rect, 0s = none)
# Offsets are from the owner's foot anchor (bottom centre of the feet).
# ---------------------------------------------------------------------------------------------
NONE, MIRROR, ROT90 = 0, 2, 5            # javax.microedition.lcdui.game.Sprite transforms


def anu(name, layers, seqs):
    b = struct.pack('>b', len(layers))
    for clips in layers:
        b += struct.pack('>h', len(clips)) + b''.join(struct.pack('>4h', *c) for c in clips)
    b += struct.pack('>h', len(seqs))
    for frames in seqs:
        b += struct.pack('>h', len(frames))
        for delay, parts, body, attack in frames:
            b += struct.pack('>hb', delay, len(parts))
            b += b''.join(struct.pack('>bhhhb', *p) for p in parts)
            b += struct.pack('>4h', *(body or (0, 0, 0, 0)))
            b += struct.pack('>4h', *(attack or (0, 0, 0, 0)))
    write(name + '.anu', b)


def frame(delay, parts, body=None, attack=None):
    return (delay, parts, body, attack)


# Layer 1 of every actor sprite is "shadow0" (ImageLoader); one image, one clip for all.
SHADOW_CLIP = (0, 0, 20, 6)
SHADOW_PART = (1, 0, -10, -4, NONE)
FEET = (-8, -10, 16, 10)                 # body rect of every actor: a feet box inside one tile

# Attack rects per direction (0 down, 1 up, 2 left, 3 right): in front of the feet box, reaching
# about 30 px, so a hit lands on an actor standing next to the attacker.
PLAYER_HIT = [(-12, -2, 24, 24), (-12, -36, 24, 26), (-34, -20, 26, 22), (8, -20, 26, 22)]
MONSTER_HIT = [(-10, -2, 20, 22), (-10, -32, 20, 24), (-30, -18, 24, 20), (6, -18, 24, 20)]


# ---------------------------------------------------------------------------------------------
# The player: 9 layers (0 boots, 1 shadow, 2 armor, 3 face, 4 hair, 5 helmet, 6 shield, 7 sword,
# 8 attackEff), 21 sequences: idle 0-3, walk 4-7, attack 8-11, attack2 12-15, cast 16-19, die 20
# (GameData.actionFrameStarts[7]). Every image swapped into a layer has the layer's size.
# ---------------------------------------------------------------------------------------------
P_SIZES = {0: (14, 4), 2: (16, 14), 3: (10, 9), 4: (12, 4), 5: (14, 6), 6: (6, 10), 7: (4, 16)}
EFF_IMG = (24, 24)                       # attackEff: clip 0 a horizontal slash, clip 1 a vertical one


def player_layers():
    layers = []
    for l in range(9):
        if l == 1:
            layers.append([SHADOW_CLIP])
        elif l == 8:
            layers.append([(0, 0, 24, 12), (0, 0, 12, 24)])
        else:
            w, h = P_SIZES[l]
            layers.append([(0, 0, w, h)])
    return layers


def player_pose(d, bob=0, swing=None):
    """Parts of the player facing d; bob lifts the body 1 px (walk); swing = attack/cast."""
    y = -bob
    shadow = SHADOW_PART
    boots = (0, 0, -7, -4, NONE)
    armor = (2, 0, -8, -17 + y, NONE)
    face = (3, 0, [-5, -5, -7, -3][d], -26 + y, NONE)
    hair = (4, 0, -6, -29 + y, NONE)
    hair_back = (4, 0, -6, -25 + y, NONE)
    helmet = (5, 0, -7, -31 + y, NONE)
    shield = (6, 0, [-11, 5, -10, 5][d], -16 + y, NONE)
    sword = (7, 0, [8, -10, 4, -8][d], -20 + y, NONE)
    eff = []
    if swing == 'attack':                # the sword out in front, and the slash
        sword = [(7, 0, -2, -4, NONE), (7, 0, -2, -44, NONE),
                 (7, 0, -24, -14, ROT90), (7, 0, 8, -14, ROT90)][d]
        eff = [[(8, 1, -6, 0, NONE)], [(8, 1, -6, -52, NONE)],
               [(8, 0, -32, -20, NONE)], [(8, 0, 8, -20, NONE)]][d]
    elif swing == 'cast':                # the sword raised
        sword = (7, 0, [8, -10, 4, -8][d], -30 + y, NONE)
    if d == 0:
        return [shadow, boots, armor, shield, sword, face, hair, helmet] + eff
    if d == 1:
        return [shadow, sword, shield, boots, armor, hair_back, hair, helmet] + eff
    if d == 2:
        return [shadow, sword, boots, armor, face, hair, helmet, shield] + eff
    return [shadow, shield, boots, armor, face, hair, helmet, sword] + eff


def player_sprite():
    seqs = []
    for d in range(4):                   # idle
        seqs.append([frame(4, player_pose(d), FEET)])
    for d in range(4):                   # walk
        seqs.append([frame(3, player_pose(d, 1), FEET), frame(3, player_pose(d), FEET)])
    for k in range(2):                   # attack, attack2: the hit frame (rect, delay 1)
        for d in range(4):
            seqs.append([frame(2 + k, player_pose(d), FEET),
                         frame(1, player_pose(d, swing='attack'), FEET, PLAYER_HIT[d]),
                         frame(2, player_pose(d, swing='attack'), FEET)])
    for d in range(4):                   # cast: the spell leaves at frame frameCount-4 (delay 1)
        seqs.append([frame(2, player_pose(d, swing='cast'), FEET),
                     frame(1, player_pose(d, swing='cast'), FEET),
                     frame(2, player_pose(d, swing='cast'), FEET),
                     frame(2, player_pose(d, 1, swing='cast'), FEET),
                     frame(2, player_pose(d), FEET)])
    seqs.append([frame(4, [SHADOW_PART, (2, 0, -8, -14, ROT90), (3, 0, 6, -10, NONE)], FEET)])
    anu('player', player_layers(), seqs)


def player_images():
    png('shadow0', 20, 6, (0, 0, 0), alpha=110, margin=0)
    for c in range(9):                   # boots0 bare .. boots8
        png('boots%d' % c, 14, 4, shade((110, 70, 40), c))
    for c in range(20):                  # armor0 / armor10 bare (male / female), 1..9 and 11..19
        base = (150, 150, 160) if c < 10 else (170, 140, 170)
        png('armor%d' % c, 16, 14, shade(base, (c % 10) - 4) if c % 10 else base)
    for c in range(6):                   # faces of character creation (female codes +3)
        png('face%d' % c, 10, 9, shade((240, 200, 160), c - 2))
    for c in range(6):                   # hair
        png('hair%d' % c, 12, 4, [(60, 40, 20), (20, 20, 20), (90, 60, 40), (200, 160, 60), (150, 50, 30),
                                  (230, 220, 200)][c])
    for c in range(8):                   # helmet0..7 (no helmet: code -1, no file)
        png('helmet%d' % c, 14, 6, shade((120, 120, 130), c - 3))
    for c in range(9):                   # shield0..8
        png('shield%d' % c, 6, 10, shade((60, 90, 160), c - 3))
    for c in range(10):                  # sword0..9
        png('sword%d' % c, 4, 16, shade((200, 200, 220), c - 5))
    png('attackEff', 24, 24, (255, 255, 200), alpha=170)


# ---------------------------------------------------------------------------------------------
# Other actors: layer 0 the role's image, layer 1 shadow0.
# ---------------------------------------------------------------------------------------------
def body(clip, x, y, bob=0, t=NONE):
    return [SHADOW_PART, (0, clip, x, y - bob, t)]


def npc_sprite():
    """npc (types 20..30): 8 sequences, idle 0-3, walk 4-7 (actionFrameStarts[6]).
    Image 16x26 (npc0, npc7, npc8, npc10): clip 0 front/back, clip 1 side view."""
    pose = [(0, -8, -26), (0, -8, -26), (1, -6, -26), (1, -6, -26)]
    seqs = [[frame(4, body(*pose[d]), FEET)] for d in range(4)]
    seqs += [[frame(4, body(*pose[d], bob=1), FEET), frame(4, body(*pose[d]), FEET)] for d in range(4)]
    anu('npc', [[(0, 0, 16, 26), (0, 0, 12, 26)], [SHADOW_CLIP]], seqs)


def smith_sprite():
    """smith (type 41): 5 sequences, idle 0-3, hammer 4 (actionFrameStarts[5]). Image 18x24."""
    seqs = [[frame(4, body(0, -9, -24), FEET)] for d in range(4)]
    seqs.append([frame(5, body(0, -9, -24), FEET), frame(4, body(1, -9, -20), FEET)])
    anu('smith', [[(0, 0, 18, 24), (0, 0, 18, 20)], [SHADOW_CLIP]], seqs)


def melee_monster_sprite(name):
    """Melee AI (animState 0): 13 sequences, idle 0-3, walk 4-7, attack 8-11, die 12.
    Image 26x18: clip 0 side view, clip 1 front/back view, clip 2 flattened corpse."""
    pose = [(1, -8, -18), (1, -8, -18), (0, -13, -16), (0, -13, -16)]
    seqs = [[frame(4, body(*pose[d]), FEET)] for d in range(4)]
    seqs += [[frame(3, body(*pose[d], bob=2), FEET), frame(3, body(*pose[d]), FEET)] for d in range(4)]
    for d in range(4):                   # lunge: the bite lands on frame 1 (delay 1)
        lunge = [(0, 3), (0, -3), (-3, 0), (3, 0)][d]
        c, x, y = pose[d]
        seqs.append([frame(3, body(c, x, y, bob=3), FEET),
                     frame(1, body(c, x + lunge[0], y + lunge[1]), FEET, MONSTER_HIT[d]),
                     frame(3, body(c, x + lunge[0], y + lunge[1]), FEET)])
    seqs.append([frame(2, body(0, -13, -16), FEET), frame(2, body(2, -13, -10), FEET),
                 frame(4, body(2, -13, -8), FEET)])          # last frame held (delay >= 2)
    anu(name, [[(0, 0, 26, 16), (0, 0, 16, 18), (0, 0, 26, 8)], [SHADOW_CLIP]], seqs)


def passive_monster_sprite(name):
    """Passive AI (animState 8): 2 sequences, idle 0, die 1. Image 14x26."""
    seqs = [[frame(6, body(0, -7, -26), FEET), frame(6, body(0, -7, -26, bob=1), FEET)],
            [frame(2, body(1, -7, -16), FEET), frame(2, body(2, -7, -10), FEET),
             frame(4, body(2, -7, -6), FEET)]]                # last frame held (delay >= 2)
    anu(name, [[(0, 0, 14, 26), (0, 0, 14, 16), (0, 0, 14, 6)], [SHADOW_CLIP]], seqs)


def actor_images():
    png('npc0', 16, 26, (200, 60, 60))        # type 20 老骑士艾伦
    png('npc7', 16, 26, (230, 180, 70))       # type 27 杂货店老板
    png('npc8', 16, 26, (60, 120, 200))       # type 28 巡逻队长
    png('npc10', 16, 26, (200, 90, 200))      # type 30 药剂师
    png('smith0', 18, 24, (90, 90, 90))       # type 41 铁匠
    png('monster0', 26, 18, (150, 100, 50))   # type 2 野狼
    png('monster14', 14, 26, (225, 225, 210))  # type 16 骷髅兵


# ---------------------------------------------------------------------------------------------
# Effects: one layer. An effect ends on its last frame; the first frame of a sequence is seen
# delay-1 ticks, the others delay ticks. Hit rects (body rect of the effect) sit on a frame of
# delay 1, so a spell part hits once.
# ---------------------------------------------------------------------------------------------
def grow(sizes, cy, delay=2, last=1, rect_at=None, rect=None, extra=None):
    """Frames of a square growing through sizes, centred at height cy above the anchor."""
    frames = []
    for i, s in enumerate(sizes):
        d = last if i == len(sizes) - 1 else delay
        r = None
        if rect_at == i:
            d = 1
            r = rect
        parts = [(0, i, -s // 2, cy - s // 2, NONE)] + (extra or [])
        frames.append(frame(d, parts, r))
    return frames


def squares(sizes):
    return [[(0, 0, s, s) for s in sizes]]


def effect_sprites():
    # effect5: hit spark (0 hit, 1 critical)
    anu('effect5', [[(0, 0, s, s) for s in (8, 12, 16, 14, 20, 24)]],
        [[frame(2, [(0, i, -s // 2, -16 - s // 2, NONE)]) for i, s in enumerate((8, 12, 16))],
         [frame(2, [(0, i + 3, -s // 2, -16 - s // 2, NONE)]) for i, s in enumerate((14, 20, 24))]])
    png('effect5', 24, 24, (255, 240, 80))
    # magiceffect: glow around the caster
    anu('magiceffect', squares((12, 20, 28, 32)), [grow((12, 20, 28, 32), -14)])
    png('magiceffect', 32, 32, (120, 200, 255), alpha=150)
    # levelup: a rising column of light (the game draws the banner gameui14 over it)
    hs = (8, 16, 24, 32, 40, 48)
    anu('levelup', [[(0, 0, 24, h) for h in hs]],
        [[frame(2, [(0, i, -12, -h, NONE)]) for i, h in enumerate(hs)] + [frame(1, [(0, 5, -12, -48, NONE)])]])
    png('levelup', 24, 48, (255, 220, 90), alpha=160)
    # effect6: potion (0 HP, 1 MP)
    anu('effect6', [[(0, 0, s, s) for s in (8, 14, 20)]],
        [grow((8, 14, 20), -14), grow((8, 14, 20), -26)])
    png('effect6', 20, 20, (255, 120, 160), alpha=170)
    # effect4: poison bubble over the actor (0 rises, then 1 loops while poisoned)
    anu('effect4', [[(0, 0, 6, 6), (0, 0, 9, 9), (0, 0, 12, 12)]],
        [[frame(2, [(0, 0, -3, -34, NONE)]), frame(2, [(0, 1, -4, -38, NONE)]), frame(2, [(0, 2, -6, -42, NONE)])],
         [frame(4, [(0, 2, -6, -42, NONE)]), frame(4, [(0, 1, -4, -42, NONE)])]])
    png('effect4', 12, 12, (90, 200, 60), alpha=190)
    # box: loot box (0 plain, 1 holds equipment); its last frame is held and picked up by touch
    for_box = []
    for w in (16, 14):
        for_box.append([frame(2, [(0, 0, -w // 2, -6, NONE)]), frame(2, [(0, 1, -w // 2, -10, NONE)]),
                        frame(3, [(0, 2 if w == 16 else 3, -w // 2, -14, NONE)], (-8, -12, 16, 12))])
    anu('box', [[(0, 0, 16, 6), (0, 0, 16, 10), (0, 0, 16, 14), (0, 0, 14, 14)]], for_box)
    png('box', 16, 14, (160, 110, 40))


# magic<j>: the spells. SkillCast uses magicEffects[skillId - 10] (after GameMap.mapMagicId):
#   0 狂暴 buff, 1 强力攻击 (4 directions), 2 剧毒 buff, 3 连击 (4 directions), 4 魔法护甲 buff,
#   5/6/7 火焰/寒冰/雷击 bolt (seq 0) and 炎爆/霜冻/巨雷 blast (seq 1; 6 also 冰刺 of monsters),
#   11 治疗, 12 基督启示 sparks (frame frameCount-3 strikes every monster on screen) and 落雷,
#   13/14 地刺, 15 落石.
def strike_seqs(n_hits):
    seqs = []
    for d in range(4):
        x, y = [(0, 14), (0, -40), (-26, -14), (26, -14)][d]
        r = PLAYER_HIT[d]
        fr = [frame(2, [(0, 0, x - 6, y - 6, NONE)])]
        for k in range(n_hits):
            fr.append(frame(1, [(0, 1, x - 10, y - 10, NONE)], r))
            fr.append(frame(2, [(0, 2, x - 14, y - 14, NONE)]))
        fr.append(frame(1, [(0, 0, x - 6, y - 6, NONE)]))
        seqs.append(fr)
    return seqs


def magic_sprites():
    colours = {0: (255, 80, 40), 1: (255, 255, 255), 2: (120, 220, 60), 3: (255, 200, 200),
               4: (80, 140, 255), 5: (255, 110, 20), 6: (140, 220, 255), 7: (250, 250, 100),
               11: (120, 255, 140), 12: (255, 255, 220), 13: (150, 110, 70), 14: (130, 100, 60),
               15: (110, 110, 110)}
    sizes = (12, 20, 28)
    clips = squares(sizes + (20, 12))   # the aura and spark frames 3 and 4 cut clips 3 and 4
    aura = grow((12, 20, 28, 20), -14, last=1)                         # buffs and heal
    bolt = grow((12, 20, 28), -12, rect_at=1, rect=(-12, -22, 24, 22))  # hits once
    blast = grow((12, 20, 28), -12, rect_at=1, rect=(-14, -26, 28, 28))
    spark = grow((12, 20, 28, 20, 12), -16, rect_at=2, rect=(-12, -28, 24, 28))
    for j in colours:
        if j in (1, 3):
            anu('magic%d' % j, clips, strike_seqs(1 if j == 1 else 2))
        elif j in (5, 6, 7):
            anu('magic%d' % j, clips, [bolt, blast])
        elif j in (12, 13, 14, 15):
            anu('magic%d' % j, clips, [spark])
        else:
            anu('magic%d' % j, clips, [aura])
        png('magic%d' % j, 28, 28, colours[j], alpha=180)


# ---------------------------------------------------------------------------------------------
# Maps
#   .bin   byte n; n x UTF role name (GameData.imageNames); int roleTypeCount (= n)
#   .map   long 0; byte cols, rows, tileW, tileH; byte nImg; byte roleCount;
#          nImg x UTF image name; byte nObj; nObj x MapObject (byte img; short sx, sy, w, h);
#          rows x cols cells of 4 bytes, row-major: coll, sprite, fg, ground
#            coll   0 free, -127 wall, -100-g gate g
#            sprite 0 none, n = role n-1 of the .bin (its foot at the cell's bottom centre)
#            fg     0 none, n = foreground object n-1 of the .title (drawn from the cell's corner)
#            ground n = MapObject n-1
#          byte nScripts; nScripts x UTF script; byte 0 (ignored);
#          byte nGates; nGates x 5 UTF: target map | "路牌", start col, start row,
#            minimum main-story stage or "", text shown below that stage (signpost: [1..4] its text)
#   .title byte nImg; byte nSets; nImg x UTF image name; nSets x TileSet (byte img; short sx, sy, w, h)
# ---------------------------------------------------------------------------------------------
GROUND = ['tile0', 'tile1', 'tile2', 'tile3', 'tile4', 'tile5', 'tile6']   # grass path floor rock water dark sign
GROUND_COLOURS = [(70, 140, 60), (190, 160, 110), (170, 165, 150), (70, 65, 60), (50, 90, 170), (60, 50, 70),
                  (200, 130, 40)]
SIGN = 6                                   # ground of a signpost cell
FG = ['fg0', 'fg1', 'fg2', 'fg3']          # tree canopy, roof, crystal, pillar
FG_SIZES = [(48, 48), (72, 48), (48, 72), (24, 48)]
FG_COLOURS = [(30, 100, 40), (150, 60, 40), (120, 230, 255), (140, 140, 150)]

# ground chars of the map drawings: char -> (collision, ground index)
CELLS = {'.': (0, 0), ',': (0, 1), '_': (0, 2), '#': (-127, 3), '~': (-127, 4), ':': (0, 5)}


class Map:
    def __init__(self, mid, drawing, ground_of_gate, roles, signs=()):
        self.mid = mid
        self.rows = len(drawing)
        self.cols = len(drawing[0])
        assert all(len(r) == self.cols for r in drawing), mid
        self.coll = [[0] * self.cols for _ in range(self.rows)]
        self.ground = [[0] * self.cols for _ in range(self.rows)]
        self.sprite = [[0] * self.cols for _ in range(self.rows)]
        self.fg = [[0] * self.cols for _ in range(self.rows)]
        for r, line in enumerate(drawing):
            for c, ch in enumerate(line):
                if ch.isdigit():                   # gate g, drawn on ground_of_gate (signs: SIGN)
                    self.coll[r][c] = -100 - int(ch)
                    self.ground[r][c] = SIGN if int(ch) in signs else ground_of_gate
                else:
                    self.coll[r][c], self.ground[r][c] = CELLS[ch]
        self.roles = roles                         # role names of the .bin
        self.scripts = []
        self.gates = []

    def put(self, role, col, row):
        assert self.coll[row][col] == 0 and self.sprite[row][col] == 0, (self.mid, role, col, row)
        self.sprite[row][col] = self.roles.index(role) + 1

    def deco(self, obj, col, row):
        self.fg[row][col] = obj + 1

    def free(self, col, row):
        return self.coll[row][col] == 0 and self.sprite[row][col] == 0

    def save(self):
        name = 'map' + self.mid
        write(name + '.bin', struct.pack('>b', len(self.roles)) + b''.join(utf(r) for r in self.roles)
              + struct.pack('>i', len(self.roles)))
        used = sorted({g for row in self.ground for g in row})
        b = struct.pack('>q', 0) + struct.pack('>bbbb', self.cols, self.rows, TILE, TILE)
        nsprites = sum(1 for row in self.sprite for s in row if s)
        b += struct.pack('>bb', len(used), nsprites + 1)
        b += b''.join(utf(GROUND[g]) for g in used)
        b += struct.pack('>b', len(used))          # one MapObject per ground image: the whole tile
        for i, g in enumerate(used):
            b += struct.pack('>bhhhh', i, 0, 0, TILE, TILE)
        for r in range(self.rows):
            for c in range(self.cols):
                b += struct.pack('>bbbb', self.coll[r][c], self.sprite[r][c], self.fg[r][c],
                                 used.index(self.ground[r][c]) + 1)
        b += struct.pack('>b', len(self.scripts)) + b''.join(utf(s) for s in self.scripts)
        b += struct.pack('>b', 0)
        b += struct.pack('>b', len(self.gates))
        for g in self.gates:
            assert len(g) == 5
            b += b''.join(utf(str(x)) for x in g)
        write(name + '.map', b)
        t = struct.pack('>bb', len(FG), len(FG)) + b''.join(utf(n) for n in FG)
        for i, (w, h) in enumerate(FG_SIZES):
            t += struct.pack('>bhhhh', i, 0, 0, w, h)
        write(name + '.title', t)


def check_script(s):
    """The script language: commands name(args) back to back, no spaces, no ASCII ,() in args."""
    assert ' ' not in s and '\n' not in s, s
    arity = {'a': 2, 'b': 2, 'c': 1, 'd': 1, 'e': 1, 'f': 3, 'g': 3, 'h': 1, 'i': 3, 'k': 3,
             'l': 3, 'n': 1, 'p': 1, 'r': 1, 'u': 1, 'w': 3, 'y': 3, 'z': 1}
    for cmd in s.split(')')[:-1]:
        name, _, args = cmd.partition('(')
        assert name in arity and '(' not in args, cmd
        assert len(args.split(',')) == arity[name], cmd
        assert '%' not in args, cmd
    assert s.endswith(')')
    return s


# --- map 03: the prologue (mapData row 26). The ancient hero (GameData.maxStats) walks east to
# the demon's crystal; at column 24 (b(0,10)) the seal scene runs, then the game goes to town.
PROLOGUE = [
    '##############################',
    '#::::::::::::::::::::::::::::#',
    '#::::::::::::::::::::::::::::#',
    '#::::::::::::::::::::::::::::#',
    '#:::##:::::::::::::::::::##::#',
    '#::::::::::::::::::::::::::::#',
    '#::::::::::::::::::::::::::::#',
    '#::::::::::::::::::::::::::::#',
    '#::::::::::::::::::::::::::::#',
    '#::::::::::::::::::::::::::::#',
    '#:::::::::::::0::::::::::::::#',
    '#::::::::::::::::::::::::##::#',
    '#::::::::::::::::::::::::##::#',
    '#::::::::::::::::::::::::##::#',
    '#::::::::::::::::::::::::::::#',
    '#::::::::::::::::::::::::::::#',
    '#::::::::::::::::::::::::::::#',
    '#:::##:::::::::::::::::::::::#',
    '#::::::::::::::::::::::::::::#',
    '##############################',
]


def prologue():
    m = Map('03', PROLOGUE, 5, ['monster0'], signs=(0,))
    for c, r in ((18, 11), (20, 14), (21, 8)):
        m.put('monster0', c, r)
    m.deco(2, 25, 10)                              # the crystal over its wall block (25..26, 11..13)
    m.deco(0, 4, 3)                                # dead trees over the rocks
    m.deco(0, 25, 3)
    m.deco(0, 4, 16)
    m.scripts = [check_script(
        # trigger 0 stage 0 (one-shot): wait at the crystal, the seal, then to the town
        'b(0,10)'
        'a(1,魔王，你的末日到了！我要用生命将你封印在这晶石之中！)'
        'd(序章)'
        'i(18,15,20)')]
    m.gates = [['路牌', '封印魔王的晶石就在东方。', '', '', '']]
    assert m.free(12, 12)                          # GameCanvas.initSaveSlots: start (12, 12)
    return m


# --- map 18: the first town (mapData row 5, safe zone). Gates: 0 east to the field (after the
# knight's task, story stage 3), 1 north to map 05 (paid: the purchase screen), 2 a signpost.
TOWN = [
    '##############11##############',
    '#____________________________#',
    '#____________________________#',
    '#___######__________######___#',
    '#___######__________######___#',
    '#___######__________######___#',
    '#___######__________######___#',
    '#____________________________#',
    '#____________________________#',
    '#__________,,,,,,,,__________#',
    '#__________,,,,,,,,__________#',
    '#__________,,,,,,,,,,,,,,,,,,0',
    '#__________,,,,,,,,,,,,,,,,,,0',
    '#__________,,,,,,,,__________#',
    '#____________________________#',
    '#_______________,____________#',
    '#_______________,____________#',
    '#___####________,________##__#',
    '#___####________,_2______##__#',
    '#_______________,____________#',
    '#_______________,____________#',
    '#_______________,____________#',
    '#____________________________#',
    '##############################',
]


def town():
    m = Map('18', TOWN, 1, ['npc0', 'npc7', 'npc10', 'smith0'], signs=(2,))
    m.put('npc10', 6, 8)                           # 药剂师 (NPC 30): potion shop 3
    m.put('smith0', 23, 8)                         # 铁匠 (41): smith's shop 0
    m.put('npc0', 15, 12)                          # 老骑士艾伦 (20): the story's task
    m.put('npc7', 6, 15)                           # 杂货店老板 (27): side quest 11
    for c in (4, 7, 20, 23):
        m.deco(1, c, 3)                            # roofs over the two houses (rows 3..6)
    m.deco(1, 4, 17)                               # and over the shed (4..7, 17..18)
    m.deco(0, 25, 16)                              # a tree over the rock at (25..26, 17..18)
    m.scripts = [check_script(s) for s in (
        # 0: trigger 0 stage 1 (one-shot): arriving in town
        'b(0,1)'
        'a(1,这里是……晨曦镇？刚才的一切好像是一场梦。)'
        'a(19,你来到了晨曦镇。镇中央的老骑士艾伦似乎有话要说。)'
        'n(3)',
        # 1: trigger 0 stage 2 (one-shot): the knight gives the task (quest 0)
        'b(0,12)'
        'a(20,年轻人，你终于醒了。)'
        'a(20,镇外草原出现了许多骷髅兵，百姓们都不敢出门了。)'
        'a(1,我能帮上什么忙吗？)'
        'a(20,去镇东的草原找巡逻队长，他会告诉你怎么做。)'
        'a(20,这把长剑你拿去防身吧。)'
        'k(装备,0,1)'
        'k(任务,0,1)'
        'a(19,获得长剑。接到任务：清剿魔物。)'
        'n(4)',
        # 2: trigger 3 stage 0 (one-shot): the side quest is accepted (quest 11)
        'b(3,0)'
        'a(27,唉，屋顶漏雨了，要是有铁片就好了。)'
        'a(1,铁片？我去帮你找找。)'
        'a(27,真的吗？听说镇外草原南边的废墟里散落着不少铁片。)'
        'k(任务,11,1)'
        'a(19,接到任务：收集铁片。)',
        # 3: trigger 3 stage 1 (repeats): in progress
        'b(3,0)'
        'a(27,铁片找到了吗？废墟就在镇外草原的南边。)',
        # 4: trigger 3 stage 2 (one-shot): hand in, with two free bag slots
        'b(3,2)'
        'a(27,这么多铁片！屋顶终于能修好了。)'
        'l(物品,83,0)'
        'a(27,这些药水和金币是我的一点心意，请收下。)'
        'k(物品,52,2)'
        'k(金币,0,500)'
        'a(19,获得治疗药剂×2和500金币。)',
    )]
    m.gates = [
        ['2', '2', '10', '3', '艾伦说镇外很危险，先去镇中央找他谈谈吧。'],
        ['05', '5', '5', '', ''],
        ['路牌', '晨曦镇。', '东：镇外草原。', '北：远古遗迹。', ''],
    ]
    assert m.free(15, 20) and m.free(27, 11)       # arrival from the prologue and from the field
    return m


# --- map 2: the field (mapData row 1, minimap). West gate back to town. 巡逻队长 (NPC 28)
# near the entrance; 骷髅兵 (type 16, passive, quest 0) in the east; 野狼 (type 2, melee) in the
# south; the ruins around column 24, rows 12..17 (b(0,10)) hold the iron of the side quest.
FIELD = [
    '########################################',
    '#......................................#',
    '#..........~~~~........................#',
    '#..........~~~~........................#',
    '#......................................#',
    '#......................................#',
    '#......................................#',
    '#......................................#',
    '#......................................#',
    '#,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,#',
    '0,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,#',
    '0......................................#',
    '#......................................#',
    '#.....................#,,,#............#',
    '#......................,,,.............#',
    '#......................,,,.............#',
    '#......................,,,.............#',
    '#.....................#,,,#............#',
    '#......................................#',
    '#......................................#',
    '#......................................#',
    '#.................~~~~.................#',
    '#.................~~~~.................#',
    '#......................................#',
    '#......................................#',
    '#......................................#',
    '#......................................#',
    '#......................................#',
    '#......................................#',
    '########################################',
]


def field():
    m = Map('2', FIELD, 1, ['npc8', 'monster0', 'monster14'])
    m.put('npc8', 6, 8)                            # 巡逻队长 (NPC 28)
    for c, r in ((28, 6), (31, 8), (34, 5), (30, 12), (35, 11), (33, 15)):
        m.put('monster14', c, r)                   # 骷髅兵 x6
    for c, r in ((12, 17), (16, 24), (20, 19), (9, 25), (27, 24)):
        m.put('monster0', c, r)                    # 野狼 x5
    for c, r in ((22, 12), (26, 12), (22, 16), (26, 16)):
        m.deco(3, c, r)                            # ruin pillars over the four wall cells
    m.deco(0, 2, 2)
    m.deco(0, 36, 22)
    m.scripts = [check_script(s) for s in (
        # 0: trigger 0 stage 3 (one-shot, marker "!"): the captain explains the task
        'b(0,3)'
        'a(28,你就是艾伦推荐的年轻人？)'
        'a(1,是的，我来帮忙清剿魔物。)'
        'a(28,草原东边的骷髅兵越来越多了，去消灭5个骷髅兵。)'
        'k(物品,51,3)'
        'a(28,这些药水你拿着，受伤了就喝。)'
        'n(5)',
        # 1: trigger 0 stage 4 (one-shot, marker "…"): hunt until quest 0 is done, then the
        #    walk back to the captain (the last command runs with the world awake)
        'b(0,5)'
        'a(19,骷髅兵已经清除，回去找巡逻队长复命吧。)'
        'b(5,0)',
        # 2: trigger 0 stage 5 (one-shot): the reward
        'a(28,干得好！草原总算太平一些了。)'
        'a(28,这是镇上给你的报酬，收下吧。)'
        'k(金币,0,300)'
        'k(装备,27,1)'
        'a(19,获得300金币和皮甲。)'
        'a(28,以后有空常来草原看看。)',
        # 3: trigger 3 stage 1 (one-shot): the iron in the ruins (column 24, rows 12..17)
        'b(0,10)'
        'a(19,你在废墟的石缝里找到了一堆铁片。)'
        'k(物品,83,25)',
    )]
    m.gates = [['18', '27', '11', '', '']]
    assert m.free(2, 10)                           # arrival from the town
    return m


def main():
    player_sprite()
    player_images()
    npc_sprite()
    smith_sprite()
    melee_monster_sprite('monster0')
    passive_monster_sprite('monster14')
    actor_images()
    effect_sprites()
    magic_sprites()
    for i, name in enumerate(GROUND):
        png(name, TILE, TILE, GROUND_COLOURS[i], margin=0)
    for i, name in enumerate(FG):
        w, h = FG_SIZES[i]
        png(name, w, h, FG_COLOURS[i], alpha=170)
    for m in (prologue(), town(), field()):
        m.save()


if __name__ == '__main__':
    main()
