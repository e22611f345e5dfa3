#!/usr/bin/env python3
"""Placeholder art for the screens and silent sounds.

Run from anywhere: python3 src/main/resources/make_ui.py
It (re)writes, beside itself, every non-sprite image the code loads on a player's
path (ResourceLoader: "/<name>.png") and every sound it plays (SoundPlayer:
"/sound<id>.wav"). Each image is one flat colour, sized to the largest cut its
callers take; opaque where it is a background, translucent where the code draws
it over something else. No figures, no text. Sprite files (.anu), maps and the
sprite/actor/effect/map-tile images are not written here.
Standard library only.
"""
import os
import struct
import zlib

HERE = os.path.dirname(os.path.abspath(__file__))

OPAQUE = 0xFF
OVER = 0xA0  # alpha of images drawn over something (overlays, icons, labels, digits)

# name: (width, height, (r, g, b), alpha)   # caller: cut
IMAGES = {
    # KeyPadPanel.drawKeyPad: halfSize {140,360}; left half (0,0,140,360) drawn at x 0,
    # right half (140,0,140,360) at x 500 of the 640x360 canvas
    "KeyPad": (280, 360, (0x30, 0x38, 0x40), OPAQUE),
    # GameCanvas.stepLogo/drawLogoFrame (scene -2): Logo<n> centred at (180,180) on white;
    # the loop stops at the first missing Logo<n>, so only Logo0 is shipped
    "Logo0": (360, 360, (0x20, 0x50, 0x90), OPAQUE),
    # GameCanvas.initLogo (getRGB) / Background.draw (scene -8): publisher logo centred on white
    "Logo": (200, 100, (0x90, 0x30, 0x30), OPAQUE),
    # GameCanvas.drawTitleBlink (scene 8): "press a key", drawn at (180,310) TOP|HCENTER
    "key": (120, 20, (0xFF, 0xFF, 0xFF), OVER),

    # GameCanvas.drawTitleScene / drawMainMenu (scenes 8, -4 and the menu screens behind them)
    # title0: background, drawn at (180,360) BOTTOM|HCENTER
    "title0": (360, 360, (0x28, 0x20, 0x38), OPAQUE),
    # title1: logo, 3 frames of GameData.windowSize {191,190} side by side (srcX = 191*(t%3))
    "title1": (3 * 191, 190, (0xE0, 0xB0, 0x30), OVER),
    # title2: gate half: whole image BOTTOM|LEFT at 180-width, and region (0,0,94,161) mirrored
    "title2": (94, 161, (0x60, 0x48, 0x30), OPAQUE),
    # title3: top overlay drawn at (0,0) over the scene (size not fixed by the code)
    "title3": (360, 24, (0x10, 0x10, 0x10), OVER),
    # title4: main-menu labels, 2 columns (selected | normal) of GameData.iconSize {16,16},
    # one row per GameStrings.mainMenuItems entry (6)
    "title4": (2 * 16, 6 * 16, (0xF0, 0xE0, 0xA0), OVER),
    # title5: menu selection bar drawn at (180, row y - 3) TOP|HCENTER, rows 25 px apart
    "title5": (100, 22, (0xC0, 0x40, 0x20), OVER),

    # DialogManager.paintBackground (menu frame, also ShopMenu): 8 cells of
    # GameData.gridCellSize {16,32} side by side (cells 0..7)
    "stateui0": (8 * 16, 32, (0x38, 0x30, 0x50), OPAQUE),
    # DialogManager.paintStats: 4 resistance icons of cursorSize {8,10} side by side
    "stateui1": (4 * 8, 10, (0x40, 0xC0, 0xC0), OVER),
    # DialogManager.paintMainMenu: "+" button (0,0,10,10) and disabled button (10,0,10,10)
    "stateui2": (20, 10, (0x40, 0xD0, 0x40), OVER),
    # DialogManager.paintMainMenu: cursor drawn at label x+46, y-2 around the 10x10 button at x+50, y+2
    "stateui3": (18, 18, (0xFF, 0xFF, 0x60), OVER),
    # DialogManager.paintBagMenu, ShopMenu.drawFooter / forge panel: gold icon
    "stateui4": (12, 12, (0xFF, 0xC0, 0x00), OVER),
    # DialogManager.paintMainMenu: HP/MP/EXP labels, 3 rows of smallButtonSize {30,10}
    "stateui5": (30, 3 * 10, (0xE0, 0x60, 0x60), OVER),
    # DialogManager.paintTabs: menu tabs, tabSize {26,13}: 6 selected rows then 6 normal
    # (GameStrings.menuTabs)
    "stateui6": (26, 12 * 13, (0xA0, 0xA0, 0xF0), OVER),
    # DialogManager.paintMainMenu/paintStats: stat labels, 10 rows of tagSize {25,13}
    "stateui7": (25, 10 * 13, (0xD0, 0xD0, 0x80), OVER),
    # DialogManager.paintMainMenu: free-points banner at grid + bannerSize (88,26), number at +45
    "stateui8": (70, 15, (0xB0, 0x70, 0xD0), OVER),
    # DialogManager equipment page: empty-slot silhouettes, one row of iconSize {16,16}
    # per GameStrings.equipSlotNames entry (6)
    "stateui9": (16, 6 * 16, (0x70, 0x70, 0x70), OVER),
    # DialogManager equipment page, Item.drawItemIcon (kinds 0..5): equipment icon per kind,
    # 6 rows of slotIconSize {16,16}
    "stateui10": (16, 6 * 16, (0x80, 0xB0, 0xE0), OVER),
    # Resources.selectBar: selection bar (GameCanvas settings/help/character screens,
    # DialogManager option list, SpeechBubble, GameMap name plate base), messageBoxSize {160,34}
    "stateui11": (160, 34, (0x30, 0x60, 0xC0), OVER),
    # DialogManager.paintAttrDelta: up/down arrows, 3 frames x 2 rows of scrollBarSize {3,8}
    "stateui12": (3 * 3, 2 * 8, (0x60, 0xFF, 0x60), OVER),
    # ShopMenu.drawTabs: shop tabs, tabSize {26,13}: 3 selected rows then 3 normal
    # (GameStrings.shopActions)
    "stateui13": (26, 6 * 13, (0xA0, 0xF0, 0xA0), OVER),
    # DialogManager.paintQuestBadge: quest badges, 4 frames side by side (width/4 each);
    # badge at row x+3, quest title at x+18
    "stateui14": (4 * 14, 12, (0xF0, 0x90, 0x40), OVER),

    # DialogManager.paintHud: corner panels panelSizes[0] {116,40} at (0,hudY) and (hudX,hudY)
    "gameui0": (116, 40, (0x40, 0x30, 0x20), OVER),
    # DialogManager.paintHud/paintShortcutSlots: hotkey slot panelSizes[1] {24,24}
    "gameui1": (24, 24, (0x50, 0x50, 0x60), OVER),
    # DialogManager.paintHud: EXP bar panelSizes[2] {96,4}
    "gameui2": (96, 4, (0x30, 0x30, 0x30), OVER),
    # DialogManager.paintHud: HP orb = left half, MP orb = right half of panelSizes[3] {60,30}
    "gameui3": (60, 30, (0xC0, 0x30, 0x60), OVER),
    # DialogManager.paintSoftKey: 4 frames of panelSizes[4] {18,17} side by side
    # (menu button, 2 blink frames, right corner)
    "gameui4": (4 * 18, 17, (0xD0, 0xA0, 0x40), OVER),
    # GameMap.drawHudBar: monster HP bar frame panelSizes[5] {107,13} at (titleX,14)
    "gameui5": (107, 13, (0x20, 0x20, 0x20), OVER),
    # GameCanvas.drawHints, SpeechBubble tabs, ShopMenu: soft-key labels confirm | back,
    # 2 cells of tagSize {25,13} side by side
    "gameui6": (2 * 25, 13, (0xFF, 0xFF, 0xFF), OVER),
    # Item.drawItemIcon: selection mark at icon x+9, y+9 (inside the 16x16 icon)
    "gameui7": (7, 7, (0xFF, 0x40, 0x40), OVER),
    # LearnedSkill.drawIcon, Buff.drawBar, DialogManager.paintShortcutIcon: skill icons, 11 columns of
    # slotIconSize {16,16}, skills 0..26 -> 3 rows
    "gameui8": (11 * 16, 3 * 16, (0x60, 0x80, 0xF0), OVER),
    # Item.drawItemIcon (kinds 6..9), Buff.drawBar, DialogManager.paintShortcutIcon: item icons,
    # 7 columns of 16x16, icons 0..34 (items 50..84) -> 5 rows
    "gameui9": (7 * 16, 5 * 16, (0xF0, 0x80, 0x60), OVER),
    # FloatText.drawAll: "miss", anchor BOTTOM|HCENTER
    "gameui10": (30, 12, (0xFF, 0xFF, 0xFF), OVER),
    # GameMap.drawMinimap: side bars, left half (0..6) at miniX-5, right half (6..12) at
    # miniX+53, clipped 6x70
    "gameui11": (12, 70, (0xA0, 0x80, 0x40), OVER),
    # GameMap.drawMinimap: top half (rows 0..6) / bottom half (rows 6..12), clipped 58 wide
    "gameui12": (58, 12, (0xA0, 0x80, 0x40), OVER),
    # loaded by GameCanvas (loading step 5), drawn by no caller
    "gameui13": (16, 16, (0x80, 0x80, 0x80), OVER),
    # Effect.drawEffects (type 2): level-up banner, TOP|HCENTER, clipped 60x24
    "gameui14": (60, 24, (0xFF, 0xE0, 0x40), OVER),
    # GameMap.drawMap: minimap icon at (350,10) TOP|RIGHT; touch area x 300..360, y < 60
    "gameui15": (40, 40, (0x40, 0xA0, 0x60), OVER),
    # DialogManager.paintHud: key glyphs 7 9 * # for the 4 slots, digitSize {8,11} side by side
    "gameui16": (4 * 8, 11, (0xFF, 0xFF, 0xFF), OVER),

    # SpriteDrawer.drawNumber/drawGlyph: one row of 11 cells "0123456789/" of numberCellSizes[font]
    "shuzi0": (11 * 13, 13, (0xFF, 0xFF, 0xFF), OVER),
    "shuzi1": (11 * 13, 13, (0xFF, 0x60, 0x60), OVER),
    "shuzi2": (11 * 17, 18, (0xFF, 0xD0, 0x30), OVER),
    "shuzi3": (11 * 5, 7, (0xFF, 0xFF, 0xFF), OVER),
    "shuzi4": (11 * 5, 7, (0xC0, 0xFF, 0xC0), OVER),

    # GameCanvas.drawTiledPanel (all panels: dialogs, save/character/help screens, popups):
    # 48x48 nine-patch of 16x16 cells
    "dialog0": (48, 48, (0x20, 0x28, 0x48), OPAQUE),
    # TypewriterDialog.paint: speech tail below the box, TOP|HCENTER
    "dialog1": (14, 10, (0x20, 0x28, 0x48), OVER),
    # Quest.draw, Trigger.drawState: quest markers, 3 frames side by side (width/3 each)
    "mission": (3 * 16, 16, (0xFF, 0xE0, 0x00), OVER),

    # GameCanvas.drawMapLoading (scene 11): loading0 is the progress marker drawn at
    # x+30+offset, 60; the bar area is (art width - 30) + 55 wide, so the marker is 25 wide;
    # art is clipped 160 high
    "loading0": (25, 160, (0xE0, 0xE0, 0xE0), OPAQUE),
    # loading<GameStrings.mapData[i][2]>: map art; "2" (镇外草原) uses 1, "03" (远古战场) uses 2,
    # the towns ("18" 晨曦镇) 3. Width <= 335 so the bar fits in 360.
    "loading1": (300, 160, (0x30, 0x70, 0x30), OPAQUE),
    "loading2": (300, 160, (0x50, 0x30, 0x30), OPAQUE),
    "loading3": (300, 160, (0x30, 0x50, 0x70), OPAQUE),

    # GameCanvas.loadSpriteSheet, GameMap: name plates of captionSize {46,13} stacked
    # vertically, row animType-2 for actor types 2..44 -> 43 rows
    "spritename": (46, 43 * 13, (0xF0, 0xF0, 0xD0), OVER),
}

# SoundPlayer: "/sound<id>.wav", audio/x-wav
SOUNDS = [
    10,  # GameCanvas loading step 9 / initMenu: title music
    11,  # GameCanvas.changeSound(11) from the scripts
    12,  # GameCanvas loading step 10: SoundPlayer(12,2) clip 0 (miss)
    13,  # clip 1 (hit, level up)
    0,   # GameStrings.mapData[i][3] of "18" (晨曦镇)
    1,   # of "2" (镇外草原)
    3,   # of "03" (远古战场)
]


def png(width, height, rgb, alpha):
    row = b"\x00" + bytes((rgb[0], rgb[1], rgb[2], alpha)) * width
    raw = row * height

    def chunk(tag, data):
        body = tag + data
        return struct.pack(">I", len(data)) + body + struct.pack(">I", zlib.crc32(body) & 0xFFFFFFFF)

    ihdr = struct.pack(">IIBBBBB", width, height, 8, 6, 0, 0, 0)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", ihdr)
            + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b""))


def wav(rate=8000, seconds=0.5):
    data = b"\x80" * int(rate * seconds)  # 8-bit unsigned PCM silence
    fmt = struct.pack("<HHIIHH", 1, 1, rate, rate, 1, 8)
    body = (b"WAVE" + b"fmt " + struct.pack("<I", len(fmt)) + fmt
            + b"data" + struct.pack("<I", len(data)) + data)
    return b"RIFF" + struct.pack("<I", len(body)) + body


def main():
    for name, (w, h, rgb, a) in IMAGES.items():
        with open(os.path.join(HERE, name + ".png"), "wb") as f:
            f.write(png(w, h, rgb, a))
    for sid in SOUNDS:
        with open(os.path.join(HERE, "sound%d.wav" % sid), "wb") as f:
            f.write(wav())
    print("wrote %d images, %d sounds" % (len(IMAGES), len(SOUNDS)))


if __name__ == "__main__":
    main()
