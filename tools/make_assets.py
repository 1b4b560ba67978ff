#!/usr/bin/env python3
"""Makes the game's placeholder assets under src/main/assets: the binary layout trees that BinXmlIo
reads (records plus the 18-byte trailer), plain placeholder pictures (one solid shape per sprite
frame, in colours that tell things apart; buttons carry a word in a 5x7 bitmap font written here),
the bitmap font of game.engine.Text, the level layouts and the font copy. Run from the project root:
    python3 tools/make_assets.py
Nothing is fetched or drawn by hand: every picture is a solid shape made here."""
import colorsys, math, os, shutil, struct, zlib

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'assets')
FONT_FILE = 'fonts/mainfont.ttf'

# ---------------------------------------------------------------- binary trees (BinXmlIo format)
def hash16(b):
    crc = 0xffff
    for x in b:
        q = ((crc >> 8) ^ x) & 0xff
        q ^= q >> 4
        crc = ((crc << 8) ^ (q << 12) ^ (q << 5) ^ q) & 0xffff
    return crc

class Tree:
    """Records: 1 int, 5 string, 6 node start (u16 child count), 7 node end, 3 bool."""
    def __init__(self):
        self.data = bytearray()
        self.counts = [0] * 6          # ints, bytes, bools, floats, strings, nodes
        self.stack = []

    def node(self, tag, children=0):
        self.data += struct.pack('>BBH', 6, tag & 0xff, children)
        self.counts[5] += 1
        self.stack.append(tag)
        return self

    def end(self):
        self.data += struct.pack('>BB', 7, self.stack.pop() & 0xff)
        return self

    def int(self, tag, value):
        self.data += struct.pack('>BBi', 1, tag & 0xff, value)
        self.counts[0] += 1
        return self

    def bool(self, tag, value):
        self.data += struct.pack('>BBB', 3, tag & 0xff, 1 if value else 0)
        self.counts[2] += 1
        return self

    def string(self, tag, text):
        b = text.encode('utf-8')
        assert len(b) <= 64
        self.data += struct.pack('>BBB', 5, tag & 0xff, len(b)) + b
        self.counts[4] += 1
        return self

    def bytes(self):
        assert not self.stack
        counters = struct.pack('>6H', *[c + 1 for c in self.counts])
        h = hash16(counters)
        crc = zlib.crc32(bytes(self.data)) & 0xffffffff
        return bytes(self.data) + struct.pack('>H', h) + counters + struct.pack('>I', crc ^ h)

def sprite(t, tag, file, x=0, y=0, rect=None, frames=1, per_line=1, w=-1, h=-1, pivot=None, center=False, blend=3, color=None,
           scale=None):
    """One layout entry: tag 1 sprite, 39 button. rect is the texture rectangle of all frames (cols x rows)."""
    t.node(tag).int(4, file).int(7, x).int(8, y)
    if frames != 1:
        t.int(11, per_line).int(12, frames)
    if rect:
        for v in rect:
            t.int(10, v)
    if w > 0:
        t.int(16, w)
    if h > 0:
        t.int(15, h)
    if pivot:
        t.int(5, pivot[0]).int(6, pivot[1])
    if scale:
        t.int(26, scale[0]).int(27, scale[1])
    if center:
        t.bool(28, True)
    t.int(2, blend)
    if color is not None:
        t.int(30, color)
    return t.end()

def rastertext(t, file, x=0, y=0, size=24, color=-1, align=0, max_width=0, shadow=None):
    """Tag 40 entry; shadow is (ARGB colour, size)."""
    t.node(40).int(4, file).int(7, x).int(8, y).int(19, size).int(20, color).int(24, align)
    if shadow:
        t.int(21, shadow[0]).int(22, shadow[1])
    if max_width:
        t.int(41, max_width)
    return t.end()

def write(path, data):
    full = os.path.join(ROOT, path)
    os.makedirs(os.path.dirname(full), exist_ok=True)
    with open(full, 'wb') as f:
        f.write(data)

# ---------------------------------------------------------------- pictures
def C(rgb, a=255):
    return ((rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255, a)

def shade(c, f):
    return tuple(min(255, int(v * f)) for v in c[:3]) + (c[3],)

def hue(i, light=0.5, alpha=255):
    """Colours that tell things apart (golden-ratio hue steps)."""
    r, g, b = colorsys.hls_to_rgb((i * 0.618034) % 1.0, light, 0.75)
    return (int(r * 255), int(g * 255), int(b * 255), alpha)

WHITE, BLACK, DARK = C(0xffffff), C(0x000000), C(0x202020)

# 5x7 capitals, digits and a few signs: 7 rows of 5 bits, bit 4 is the left column
GLYPHS = {
    'A': (14, 17, 17, 31, 17, 17, 17), 'B': (30, 17, 17, 30, 17, 17, 30), 'C': (14, 17, 16, 16, 16, 17, 14),
    'D': (30, 17, 17, 17, 17, 17, 30), 'E': (31, 16, 16, 30, 16, 16, 31), 'F': (31, 16, 16, 30, 16, 16, 16), 'H': (17, 17, 17, 31, 17, 17, 17),
    'I': (14, 4, 4, 4, 4, 4, 14), 'K': (17, 18, 20, 24, 20, 18, 17), 'L': (16, 16, 16, 16, 16, 16, 31), 'M': (17, 27, 21, 21, 17, 17, 17),
    'N': (17, 25, 21, 19, 17, 17, 17), 'O': (14, 17, 17, 17, 17, 17, 14), 'P': (30, 17, 17, 30, 16, 16, 16),
    'R': (30, 17, 17, 30, 20, 18, 17), 'S': (15, 16, 16, 14, 1, 1, 30), 'T': (31, 4, 4, 4, 4, 4, 4),
    'U': (17, 17, 17, 17, 17, 17, 14), 'V': (17, 17, 17, 17, 17, 10, 4), 'X': (17, 17, 10, 4, 10, 17, 17),
    'Y': (17, 17, 10, 4, 4, 4, 4), 'Z': (31, 1, 2, 4, 8, 16, 31),
    '0': (14, 17, 19, 21, 25, 17, 14), '1': (4, 12, 4, 4, 4, 4, 14), '2': (14, 17, 1, 2, 4, 8, 31),
    '3': (31, 2, 4, 2, 1, 17, 14), '4': (2, 6, 10, 18, 31, 2, 2), '5': (31, 16, 30, 1, 1, 17, 14),
    '6': (6, 8, 16, 30, 17, 17, 14), '7': (31, 1, 2, 4, 8, 8, 8), '8': (14, 17, 17, 14, 17, 17, 14),
    '9': (14, 17, 17, 15, 1, 2, 12), ':': (0, 12, 12, 0, 12, 12, 0), '.': (0, 0, 0, 0, 0, 12, 12),
    '/': (1, 1, 2, 4, 8, 16, 16), '|': (4, 4, 4, 4, 4, 4, 4), ' ': (0,) * 7,
}

class Img:
    """An RGBA picture; shapes fill the box (x, y, w, h)."""
    def __init__(self, w, h):
        self.w, self.h, self.px = w, h, bytearray(w * h * 4)

    def fill(self, x, y, w, h, c):
        row = bytes(c) * w
        for yy in range(y, y + h):
            o = (yy * self.w + x) * 4
            self.px[o:o + w * 4] = row

    def shape(self, kind, x, y, w, h, c, angle=None):
        """rect, frame (outline), circle, diamond, tri (upright, or pointing at angle degrees, 0 = right, 90 = down)."""
        if kind == 'rect':
            return self.fill(x, y, w, h, c)
        if kind == 'tri':
            a = math.radians(-90 if angle is None else angle)
            k = 1.0 if angle is None else 0.8
            pts = [(k * (u * math.cos(a) - v * math.sin(a)), k * (u * math.sin(a) + v * math.cos(a)))
                   for u, v in ((1, 0), (-1, -1), (-1, 1))]
        t = max(2, min(w, h) // 10)
        for yy in range(h):
            for xx in range(w):
                u, v = (xx + .5 - w / 2) / (w / 2), (yy + .5 - h / 2) / (h / 2)
                if kind == 'circle':
                    inside = u * u + v * v <= 1
                elif kind == 'diamond':
                    inside = abs(u) + abs(v) <= 1
                elif kind == 'frame':
                    inside = xx < t or yy < t or xx >= w - t or yy >= h - t
                else:
                    s = [(pts[j][0] - u) * (pts[(j + 1) % 3][1] - v) - (pts[j][1] - v) * (pts[(j + 1) % 3][0] - u) for j in range(3)]
                    inside = all(q >= 0 for q in s) or all(q <= 0 for q in s)
                if inside:
                    o = ((y + yy) * self.w + x + xx) * 4
                    self.px[o:o + 4] = bytes(c)

    def text(self, word, x, y, c, s=1):
        for n, ch in enumerate(word):
            for r, bits in enumerate(GLYPHS[ch]):
                for b in range(5):
                    if bits >> (4 - b) & 1:
                        self.fill(x + (n * 6 + b) * s, y + r * s, s, s, c)

    def label(self, word, x, y, w, h, c):
        """The word centred in the box, at the largest whole scale that fits."""
        s = max(1, min((w - 4) // (len(word) * 6 - 1), (h - 4) // 7))
        self.text(word, x + (w - (len(word) * 6 - 1) * s) // 2, y + (h - 7 * s) // 2, c, s)

    def png(self):
        raw = b''.join(b'\0' + bytes(self.px[y * self.w * 4:(y + 1) * self.w * 4]) for y in range(self.h))
        def chunk(t, d):
            return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
        return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', self.w, self.h, 8, 6, 0, 0, 0))
                + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))

def picture(path, w, h, kind, c, word=None, wc=WHITE):
    """A whole picture holding one shape (and maybe a word)."""
    img = Img(w, h)
    img.shape(kind, 0, 0, w, h, c)
    if word:
        img.label(word, 0, 0, w, h, wc)
    write(path, img.png())

def look(*specs):
    """Frame i draws specs[i % len(specs)] = (kind, colour[, angle[, inset (px or (x, y))]])."""
    def draw(img, x, y, w, h, i):
        s = specs[i % len(specs)] + (None, 0)[len(specs[i % len(specs)]) - 2:]
        ix, iy = s[3] if isinstance(s[3], tuple) else (s[3], s[3])
        img.shape(s[0], x + ix, y + iy, w - 2 * ix, h - 2 * iy, s[1], s[2])
    return draw

def button(c, word, wc=WHITE):
    """Frame 0 the button, frame 1 pressed: darker, a light rim, the word moved down one pixel."""
    def draw(img, x, y, w, h, i):
        img.fill(x, y, w, h, shade(c, 0.55) if i else c)
        if i:
            img.shape('frame', x, y, w, h, shade(c, 1.6))
        img.label(word, x + i, y + i, w, h, wc)
    return draw

def with_word(c, word, wc=BLACK, kind='rect'):
    def draw(img, x, y, w, h, i):
        img.shape(kind, x, y, w, h, c)
        img.label(word, x, y, w, h, wc)
    return draw

def pot(n):
    p = 1
    while p < n:
        p *= 2
    return p

class Sheet:
    """The entries of one layout tree: its sprites are packed into pictures (shelves of at most 512 px,
    pages of at most 1024 px) named <img>_<n>.png, then the tree is written with their rectangles."""
    def __init__(self, tree, img):
        self.tree, self.img, self.items = tree, img, []

    def add(self, fw, fh, draw, frames=1, tag=1, cols=None, **opt):
        self.items.append(dict(fw=fw, fh=fh, draw=draw, frames=frames, tag=tag, cols=cols, opt=opt))
        return self

    def button(self, w, h, c, word):
        return self.add(w, h, button(c, word), frames=2, tag=39, cols=2)

    def text(self, **opt):
        self.items.append(dict(tag=40, opt=opt))
        return self

    def write(self, also=()):
        maxw, pages, x, y, shelf = 512, [[]], 0, 0, 0
        for it in self.items:
            if it['tag'] == 40:
                continue
            cols = it['cols'] or max(1, min(it['frames'], maxw // it['fw']))
            bw, bh = cols * it['fw'], (it['frames'] + cols - 1) // cols * it['fh']
            if x + bw > maxw:
                x, y, shelf = 0, y + shelf + 2, 0
            if y + bh > 1024 and pages[-1]:
                pages.append([])
                x, y, shelf = 0, 0, 0
            it.update(page=len(pages) - 1, x=x, y=y, cols=cols, bw=bw, bh=bh)
            pages[-1].append(it)
            x, shelf = x + bw + 2, max(shelf, bh)
        files = []
        for n, items in enumerate(pages):
            img = Img(pot(max(i['x'] + i['bw'] for i in items)), pot(max(i['y'] + i['bh'] for i in items)))
            for it in items:
                for f in range(it['frames']):
                    it['draw'](img, it['x'] + f % it['cols'] * it['fw'], it['y'] + f // it['cols'] * it['fh'], it['fw'], it['fh'], f)
            files.append('%s_%d.png' % (self.img, n))
            write(files[-1], img.png())
        if any(i['tag'] == 40 for i in self.items):
            files.append(FONT_FILE)
        t = Tree().node(0)
        for f in files:
            t.string(4, f)
        for it in self.items:
            if it['tag'] == 40:
                rastertext(t, len(files) - 1, **it['opt'])
            else:
                sprite(t, it['tag'], it['page'], rect=(it['x'], it['y'], it['bw'], it['bh']), frames=it['frames'],
                       per_line=it['cols'], **it['opt'])
        data = t.end().bytes()
        for path in (self.tree,) + tuple(also):
            write(path, data)

def mid(w, h):
    """Pivot at the middle of a frame."""
    return dict(pivot=(w // 2, h // 2))

# ---------------------------------------------------------------- game data the pictures follow
# From game.mythdefense.AnimationTimes: previous tower of the upgrade chain (column 21), projectile
# kind (13), aim mode (22) and area radius (8) of the 25 tower types.
PREV = [-1, 0, 1, -1, 3, -1, 5, -1, 7, -1, -1, 10, -1, 12, -1, 14, 15, -1, 17, -1, 19, -1, -1, -1, -1]
KIND = [0, 0, 0, 6, 7, 0, 0, 4, 4, 4, 1, 1, 1, 6, 3, 3, 5, 0, 0, 0, 5, 0, 0, 0, 4]
AIM = [1, 1, 1, 0, 1, 3, 3, 0, 0, 0, 2, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0]
AREA = [0] * 10 + [40, 50, 60, 30, 0, 0, 100, 0, 0, 0, 110, 0, 0, 40, 0]
# From MonsterManager.monsterStats: movement (column 6: 2 flies) and effect height (column 13).
FLIES = {5, 6, 13}
LIFT = [-5, -5, -10, -10, -10, -35, -40, -10, -12, -12, -5, -5, -5, -45, -5]
# Rune colours (SlotPanel.typeColors, the last two made distinct)
GEMS = [C(0xff4425), C(0xffed25), C(0x63ff25), C(0xf54eff), C(0x21beff), C(0xe0e0f0), C(0xff8c1a)]

def tower_colour(t, light=0.0):
    roots = [r for r in range(25) if PREV[r] == -1]
    root, level = t, 0
    while PREV[root] != -1:
        root, level = PREV[root], level + 1
    return hue(roots.index(root), light=0.38 + 0.14 * level + light)

def monster_colour(m):
    return hue(m + 3, light=0.45)

# ---------------------------------------------------------------- the trees
def loading():
    Sheet('xml/levels/loading.tree', 'img/sprites/loading').add(128, 128, look(('diamond', C(0x82bbf7))), center=True).write()
    # LoadingScreen fits this under the title labels (285 and 410, 297 in its pixels). A PNG stream:
    # BitmapFactory tells the format from the data, not from the name.
    picture('img/loading/noa.jpg', 800, 480, 'rect', C(0x1c2636))

def common():
    (Sheet('xml/levels/common.tree', 'img/sprites/common')
     .add(16, 16, look(('rect', C(0x000000))))                      # [0] cover, stretched to the surface
     .add(128, 128, look(('circle', C(0x82bbf7))), center=True)     # [1] centred logo
     .write())

def menu():
    s = (Sheet('xml/levels/menu.tree', 'img/sprites/menu')
         .add(128, 64, look(('rect', C(0x23304a))))                 # sprite 0 background
         .button(200, 48, C(0x2f7d32), 'PLAY').button(200, 48, C(0x1f5f9f), 'CONTINUE').button(200, 48, C(0x8a5a1c), 'HELP')
         .button(200, 48, C(0x6a3fa0), 'CITADEL').button(160, 40, C(0x4a5a6a), 'PROFILE').button(120, 44, C(0x8a5a1c), 'BACK')
         .button(120, 120, C(0x2f7d32), 'SHOP').button(120, 120, C(0x1f7f8f), 'LAB').button(120, 120, C(0xa08020), 'FAME')
         .button(200, 48, C(0x2f6d7d), 'RANDOM'))
    shadow = (0xc0000000 - (1 << 32), 2)
    s.text(size=20, color=-1, shadow=shadow)                           # 0 profile
    s.text(size=30, color=0xffffe080 - (1 << 32), align=1, shadow=shadow)   # 1 page title
    s.text(size=20, color=-1, align=1, shadow=shadow)                  # 2 page line
    for n in range(3):                                                 # 3-5 building names
        s.text(size=16, color=-1, align=1, shadow=shadow)
    for n in range(25):                                                # 6-30 list rows, 22 apart
        s.text(size=17, color=-1, shadow=shadow)
    s.write()

def cardinal():
    s = (Sheet('xml/levels/cardinal.tree', 'img/sprites/cardinal')
         .add(28, 28, look(('circle', C(0xf2c230))))                 # 0 coin
         .add(28, 28, look(('diamond', C(0xe0303a))))                # 1 heart
         .add(56, 56, look(('rect', C(0x2c3444, 220))))              # 2 build slot background
         .add(56, 56, look(('frame', C(0xffe040))))                  # 3 selection frame
         .add(34, 20, with_word(C(0xffd030), 'X2'), center=True)     # 4 double damage popup
         .button(40, 32, C(0x2f7d32), 'UP').button(40, 32, C(0x9f2f2f), 'SELL').button(40, 32, C(0x6a3fa0), 'RUNE')
         .button(52, 40, C(0x1f5f9f), 'ZOOM').button(52, 40, C(0x555555), 'PAUSE'))
    for n in range(3):                                                 # money, lives, wave
        s.text(size=20, color=-1, shadow=(0xff000000 - (1 << 32), 2))
    s.write()

def help_screen():
    s = Sheet('xml/levels/help.tree', 'img/sprites/help')
    for m in range(15):                                                # 0-14 creature portraits
        s.add(64, 64, look(('circle', monster_colour(m))))
    for n, kind in enumerate(('diamond', 'circle', 'rect', 'tri', 'diamond', 'rect')):   # 15-20 tab pictures
        s.add(256, 192, look((kind, hue(n + 20, light=0.45))))
    s.add(160, 3, look(('rect', C(0x6b4a2a))))                         # 21 divider
    for n, kind in enumerate(('tri', 'circle', 'rect', 'diamond', 'tri', 'circle', 'rect', 'diamond', 'circle', 'diamond', 'tri', 'rect')):
        s.add(20, 20, look((kind, hue(n + 40, light=0.4))))            # 22-33 property icons
    s.add(96, 100, look(('rect', C(0x8a6a44))))                        # 34 creature frame
    s.add(267, 90, look(('rect', C(0xcdb98e))))                        # 35 panel bottom
    for n in range(3):                                                 # 36-38 unused
        s.add(8, 8, look(('rect', C(0x808080))))
    s.add(32, 6, look(('rect', C(0x6b4a2a))))                          # 39 panel bar
    s.add(64, 64, look(('rect', C(0x8a6a44))))                         # 40 tower frame
    for n in range(22):                                                # 41-62 tower icons (icon 21 is tower 24)
        s.add(48, 48, look(('rect', tower_colour(n if n < 21 else 24))))
    s.add(24, 24, look(*[('diamond', shade(C(0xb08a3a), f)) for f in (1.0, 0.9, 0.8, 0.7)]), frames=4, cols=4)  # 63 corners
    s.add(32, 12, look(('rect', C(0x5a3c20))))                         # 64 horizontal border
    s.add(12, 32, look(('rect', C(0x5a3c20))))                         # 65 left border
    s.add(12, 32, look(('rect', C(0x4a3018))))                         # 66 vertical border
    s.add(64, 64, look(('rect', C(0xe8dcb8))))                         # 67 panel background
    s.add(24, 4, look(('rect', C(0x6b4a2a))))                          # 68 connector
    s.add(78, 78, look(('rect', C(0xffd84a))))                         # 69 tower marker
    s.add(110, 114, look(('rect', C(0xffd84a))))                       # 70 creature marker (its height is the row height)
    s.add(64, 64, look(('rect', C(0x2a3a4a))))                         # 71 background
    s.add(512, 256, look(('rect', C(0x5f8a4a))))                       # 72 campaign map
    for kind, c in (('circle', C(0xe03030)), ('diamond', C(0x3060e0)), ('circle', C(0xf0f0f0))):
        s.add(16, 16, look((kind, c)), center=True)                    # 73-75 location markers
    s.button(64, 48, C(0x8a5a1c), 'BACK').button(56, 44, C(0x1f5f9f), 'PREV').button(56, 44, C(0x1f5f9f), 'NEXT')
    ink = 0xff302010 - (1 << 32)
    s.text(size=22, color=0xff6a1a10 - (1 << 32), align=1)             # 0 title
    s.text(size=17, color=ink, max_width=236).text(size=17, color=ink, max_width=236)   # 1 body, 2 third line
    for n in range(10):                                                # 3-12 detail lines (3 stays one line)
        s.text(size=16, color=ink, max_width=250 if n else 0)
    s.write()

def informer():
    edge = C(0x9fc4ff)
    s = (Sheet('xml/levels/informer.tree', 'img/sprites/informer')
         .add(32, 32, look(('tri', C(0xffe040)), ('tri', C(0xff9020))), frames=2, cols=2, **mid(32, 32))   # 0 pointer
         .add(16, 16, look(('rect', C(0x18243c)))))                   # 1 panel background (stretched)
    for n in range(4):                                                 # 2-5 edges; 5 runs leftwards from its corner
        s.add(16, 4, look(('rect', edge)), pivot=(0, 2), scale=(-1, -1) if n == 3 else None)
    for n in range(4):                                                 # 6-9 corners
        s.add(10, 10, look(('diamond', C(0xffe040))), center=True)
    s.add(320, 84, look(('rect', C(0x3a2050))))                        # 10 award plate
    s.add(48, 6, look(('rect', C(0xfff0a0, 200)))).add(48, 6, look(('rect', C(0xfff0a0, 200))))   # 11, 12 glints
    s.write()

def maps():
    (Sheet('xml/levels/maps.tree', 'img/sprites/maps')
     .add(52, 52, look(('rect', C(0x70e070))))                         # 0, 1 cell selectors (checkerboard)
     .add(52, 52, look(('rect', C(0xb0f0b0))))
     .add(52, 52, look(('rect', C(0xe04040))))                         # 2 blocked cell
     .add(52, 52, look(('rect', C(0x302418), None, (10, 23)), ('rect', C(0x403020), None, (12, 23)),
                       ('rect', C(0x302418), None, (23, 10)), ('rect', C(0x403020), None, (23, 12))), frames=4, cols=4)   # 3 trail
     .write())

def gems():
    (Sheet('xml/levels/gems.tree', 'img/sprites/gems')
     .add(32, 32, look(*[('diamond', c) for c in GEMS]), frames=7, cols=7, **mid(32, 32))   # [0] rune icon
     .add(256, 60, look(('rect', C(0x1e2636, 235))))                   # [1] slot background
     .add(24, 60, look(('rect', C(0x4a3018))))                         # [2] panel
     .write())

def towers():
    s = Sheet('xml/levels/twrsprites.tree', 'img/sprites/towers')
    for t in range(25):
        c, light = tower_colour(t), tower_colour(t, 0.25)
        walkable = t in (21, 23)
        s.add(44, 44, look(('diamond' if walkable else 'circle' if t == 22 else 'rect', shade(c, 0.6))), **mid(44, 44))   # 0 base
        if AIM[t] == 1:                                                # 1 turret: one frame per direction
            s.add(32, 32, look(*[('tri', c, n * 22.5) for n in range(16)]), frames=16, cols=16, **mid(32, 32))
        elif AIM[t] in (2, 3):                                         # shot or looping animation
            s.add(32, 32, look(*[('tri' if AIM[t] == 2 else 'circle', shade(c, f), None, k) for f, k in ((1, 0), (1.3, 3), (1.6, 5), (1.3, 3))]),
                  frames=4, cols=4, **mid(32, 32))
        elif t == 21:                                                  # trap: one frame per charge third
            s.add(32, 32, look(*[('rect', shade(c, f), None, k) for f, k in ((1, 2), (0.8, 6), (0.6, 10))]), frames=3, cols=3, **mid(32, 32))
        else:
            s.add(32, 32, look(('diamond', c)), **mid(32, 32))
        s.add(10, 10, look(('circle', light)), **mid(10, 10))          # 2 top
        if KIND[t] == 4:                                               # 3 projectile: a beam starts at its left end
            s.add(32, 8, look(('rect', light), ('rect', shade(light, 1.3))), frames=2, cols=2, pivot=(0, 4))
        elif KIND[t] == 5:                                             # shock ring and its inverted ring
            s.add(64, 64, look(('circle', light[:3] + (150,)), ('circle', shade(light, 1.3)[:3] + (110,))), frames=2, cols=2, **mid(64, 64))
        elif t == 23:                                                  # rune glow
            s.add(24, 24, look(('circle', light[:3] + (200,))), **mid(24, 24))
        else:
            s.add(12, 12, look(('tri' if KIND[t] == 0 else 'diamond' if KIND[t] == 3 else 'circle', light, 0 if KIND[t] == 0 else None)),
                  **mid(12, 12))
        n = 48 if AREA[t] or t in (22, 23) else 24                     # 4 hit animation (rune aura, mine explosion)
        s.add(n, n, look(*[('circle', shade(light, f)[:3] + (a,), None, k * n // 16) for f, a, k in ((1.4, 230, 4), (1.2, 200, 2), (1, 160, 1), (0.8, 110, 0))]),
              frames=4, cols=4, **mid(n, n))
        s.add(32, 6, look(('rect', light[:3] + (220,)), ('rect', shade(light, 1.3)[:3] + (220,))), frames=2, cols=2, pivot=(0, 3))   # 5 link
        s.add(8, 8, look(('circle', light[:3] + (140,))), **mid(8, 8))  # 6 trail
    s.add(48, 48, look(('diamond', C(0xfff8c0, 220))), **mid(48, 48))  # [175] build effect
    s.add(12, 12, look(*[('diamond', c) for c in GEMS]), frames=7, cols=7, **mid(12, 12))   # [176] rune on a tower
    s.write(also=('xml/levels/twrsprites_simple.tree',))

def monsters():
    s = (Sheet('xml/levels/monsters.tree', 'img/sprites/monsters')
         .add(20, 3, look(('rect', C(0x501010))))                      # 0 health bar back
         .add(20, 3, look(('rect', C(0x30e030)))))                     # 1 health bar fill (cropped)
    for n, c in enumerate((C(0x909090), C(0x302010), C(0xff7020), C(0xb050ff), C(0x40e0ff), C(0xffe040), C(0xa0d0ff))):
        s.add(24, 24, look(('circle', c[:3] + (150,)), ('circle', c[:3] + (100,), None, 3)), frames=2, cols=2, **mid(24, 24))   # 2-8 status overlays
    s.add(32, 32, look(('circle', C(0xffa020, 130)), ('circle', C(0xff6020, 130), None, 4)), frames=2, cols=2, **mid(32, 32))  # 9 stun aura
    for m in range(15):
        c, n = monster_colour(m), 40 if m in (12, 14) else 32 if m in FLIES else 28
        pivot = (n // 2, n // 2 - LIFT[m])                             # drawn at the height of its effects
        for d in range(4):                                             # front: walking, pointing along direction d
            s.add(n, n, look(*[('tri', c, d * 90.0, k) for k in (0, 1, 2, 1)]), frames=4, cols=4, pivot=pivot)
        for d in range(4):                                             # side: dying
            s.add(n, n, look(*[('circle', shade(c, f), None, k * n // 16) for f, k in ((1, 1), (0.8, 3), (0.6, 5), (0.45, 7))]),
                  frames=4, cols=4, pivot=pivot)
        for d in range(4):                                             # back: shadow on the ground
            s.add(n - 4, 10, look(('circle', C(0x000000, 90))), pivot=((n - 4) // 2, -2))
    s.write(also=('xml/levels/monsters_simple.tree',))

# ---------------------------------------------------------------- bitmap font of game.engine.Text
def fontsys():
    """Every glyph of GLYPHS at scale 2 in a 12 x 16 cell; lower-case letters use the capitals."""
    img, lines = Img(128, 64), []
    for n, ch in enumerate(sorted(GLYPHS)):
        x, y = n % 10 * 12, n // 10 * 16
        img.text(ch, x, y + 1, WHITE, 2)
        for cid in {ch, ch.lower()}:
            lines.append('  <char id="%d" x="%d" y="%d" width="%d" height="16" xoffset="0" yoffset="0" xadvance="12"/>'
                         % (ord(cid), x, y, 0 if ch == ' ' else 10))
    write('xml/fonts/fontsys.png', img.png())
    write('xml/fonts/fontsys.xml', ('<font>\n  <page file="fontsys.png"/>\n' + '\n'.join(lines) + '\n</font>\n').encode())

# ---------------------------------------------------------------- map pictures and level layouts
W, H = 23, 15
ELEMS = {1: (120, 248), 2: (220, 120), 3: (230, 270), 4: (230, 120), 5: (64, 73), 6: (76, 126), 7: (170, 70), 8: (52, 54),
         9: (114, 120), 10: (75, 96), 11: (66, 58), 12: (114, 110), 101: (324, 175), 201: (330, 200), 202: (200, 100),
         203: (112, 54), 401: (54, 56), 402: (49, 59), 403: (48, 62), 404: (55, 72)}   # MapGenerator.PIECES sizes
OVERLAYS = {1: (64, 64), 2: (64, 64), 3: (64, 64), 4: (64, 64), 11: (66, 58)}
THEMES = [C(0x4f7a3a), C(0x5e7f3c), C(0x8a7a4a), C(0x4a6a7a), C(0x7a6a8a)]

def mapbase(index, cells, floor):
    """1196 x 780, one 52 px square per cell: walls dark, floor checkered, entries green, exits red,
    double-damage cells violet, harmful cells orange, slow cells brown."""
    img = Img(W * 52, H * 52)
    for i, v in enumerate(cells):
        c = shade(floor, 1.0 if (i % W + i // W) % 2 else 0.9)
        if v % 10 == 0:
            c = C(0x2a2a2a)
        elif v // 100 % 10 == 1:
            c = C(0x30c040)
        elif v // 100 % 10 == 2:
            c = C(0xd03030)
        elif v // 1000000 % 10 == 4:
            c = C(0x8050c0)
        elif v // 1000000 % 10 == 3:
            c = C(0xc07030)
        elif v % 10 > 1:
            c = C(0x7a5a3a)
        img.fill(i % W * 52, i // W * 52, 52, 52, c)
    write('img/maps/mapbase_%04d.png' % index, img.png())

def level(n, base, floor, entries, exits, walls=(), codes=None, decor=(), overlays=()):
    """levels/levelNN.dat for FileIO.loadLevelData: big-endian ints, the layout LevelMap.applyLayout reads."""
    cells = [0 if x in (0, W - 1) or y in (0, H - 1) else 1 for y in range(H) for x in range(W)]
    for x, y in walls:
        cells[y * W + x] = 0
    for (x, y), v in (codes or {}).items():
        cells[y * W + x] = v
    for g, (x, y) in enumerate(entries):
        cells[y * W + x] = 111 + 10 * g
    for g, (x, y) in enumerate(exits):
        cells[y * W + x] = 211 + 10 * g
    header = [0] * 15
    header[2], header[3], header[9] = base, 100, (len(entries) - 1) * 90
    data = header + [v for r in decor for v in r] + [99999] + [v for r in overlays for v in r] + [99999] + cells
    write('levels/level%02d.dat' % n, struct.pack('>%di' % len(data), *data))
    mapbase(base, cells, floor)

def maps_and_levels():
    for t, floor in enumerate(THEMES):                                 # themes of MapGenerator.generate
        mapbase(t, [0 if x < 2 or x >= W - 2 or y < 2 or y >= H - 2 else 1 for y in range(H) for x in range(W)], floor)
    for k, (w, h) in ELEMS.items():
        kind = 'rect' if k <= 4 else ('circle', 'diamond', 'tri')[k % 3]
        picture('img/maps/mapelem_%04d.png' % k, w, h, kind, hue(k, light=0.35, alpha=255 if k > 4 else 150))
    for k, (w, h) in OVERLAYS.items():
        picture('img/maps/mapovl_%04d.png' % k, w, h, 'circle', hue(k + 7, light=0.6, alpha=140))
    blocks = [(x + a, y + b) for x, y in ((6, 3), (6, 10), (15, 3), (15, 10)) for a in (0, 1) for b in (0, 1)]
    level(1, 11, THEMES[0], [(0, 7)], [(22, 7)], walls=blocks,
          codes={(x, 7): 4000001 for x in (10, 11, 12)},
          decor=[(8, x * 52, y * 52, 0, 100) for x, y in blocks[::4]], overlays=[(11, 15 * 52 - 7, 3 * 52, 2, 0)])
    level(2, 12, THEMES[3], [(0, 4), (0, 10)], [(22, 10), (22, 4)], walls=[(11, y) for y in range(5, 10)],
          codes=dict([((x, y), 2) for x in range(4, 7) for y in range(6, 9)] + [((5, 2), 1001)]))
    level(3, 13, THEMES[2], [(0, 3), (0, 11), (11, 0)], [(22, 7)],
          walls=[(x, 5) for x in range(4, 9)] + [(x, 9) for x in range(14, 19)],
          codes={(x, 7): 3000001 for x in (16, 17)})

def main():
    if os.path.exists(os.path.join(ROOT, '.keep')):
        os.remove(os.path.join(ROOT, '.keep'))
    for make in (loading, common, menu, cardinal, help_screen, informer, maps, gems, towers, monsters, fontsys):
        make()
    for n, (grid, cell, kind, a, b) in enumerate(((2, 32, 'circle', 0xfff080, 0xff4010), (6, 16, 'circle', 0xc0c0c0, 0x303030),
                                                  (2, 32, 'diamond', 0xffffff, 0x40a0ff), (8, 16, 'circle', 0xffd040, 0x802010))):
        img = Img(grid * cell, grid * cell)                            # frame grids of ParticlePool.loadSystems
        for f in range(grid * grid):
            k = f / max(1, grid * grid - 1)
            c = tuple(int(((a >> s) & 255) * (1 - k) + ((b >> s) & 255) * k) for s in (16, 8, 0)) + (int(230 - 150 * k),)
            img.shape(kind, f % grid * cell, f // grid * cell, cell, cell, c)
        write('img/psys/ps%02d.png' % n, img.png())
    maps_and_levels()
    os.makedirs(os.path.join(ROOT, 'fonts'), exist_ok=True)
    shutil.copyfile('/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf', os.path.join(ROOT, FONT_FILE))

if __name__ == '__main__':
    main()
