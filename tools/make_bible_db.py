#!/usr/bin/env python3
# Makes src/main/assets/biblia.db (SQLite) for the app: table Bible with every
# verse of the Reina Valera 1909, read from the SWORD module spaRV1909eb through
# diatheke (Debian packages sword-text-sparv and diatheke), and table bible_plans,
# a 365-day reading plan through the whole Bible.  Run: python3 tools/make_bible_db.py
import os, re, sqlite3, subprocess

BOOKS = ["Génesis", "Éxodo", "Levítico", "Números", "Deuteronomio", "Josué", "Jueces", "Rut",
         "1 Samuel", "2 Samuel", "1 Reyes", "2 Reyes", "1 Crónicas", "2 Crónicas", "Esdras",
         "Nehemías", "Ester", "Job", "Salmos", "Proverbios", "Eclesiastés", "Cantares", "Isaías",
         "Jeremías", "Lamentaciones", "Ezequiel", "Daniel", "Oseas", "Joel", "Amós", "Abdías",
         "Jonás", "Miqueas", "Nahúm", "Habacuc", "Sofonías", "Hageo", "Zacarías", "Malaquías",
         "Mateo", "Marcos", "Lucas", "Juan", "Hechos", "Romanos", "1 Corintios", "2 Corintios",
         "Gálatas", "Efesios", "Filipenses", "Colosenses", "1 Tesalonicenses", "2 Tesalonicenses",
         "1 Timoteo", "2 Timoteo", "Tito", "Filemón", "Hebreos", "Santiago", "1 Pedro", "2 Pedro",
         "1 Juan", "2 Juan", "3 Juan", "Judas", "Apocalipsis"]
CHAPTERS = [50, 40, 27, 36, 34, 24, 21, 4, 31, 24, 22, 25, 29, 36, 10, 13, 10, 42, 150, 31, 12, 8,
            66, 52, 5, 48, 12, 14, 3, 9, 1, 4, 7, 3, 3, 3, 2, 14, 4, 28, 16, 24, 21, 28, 16, 16, 13,
            6, 6, 4, 4, 5, 3, 6, 4, 3, 1, 13, 5, 5, 3, 5, 1, 1, 1, 22]
DB = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "assets", "biblia.db")

# Plan days that are fixed: id -> (book, chapters, reference, total, (book, chapter) covered)
FIXED = {
    188: ("Salmos", "119:1-88", "Salmos 119", 1, [(19, 119)]),
    189: ("Salmos", "119:89-176", "Salmos 119", 1, []),  # second half of Psalm 119
    267: ("Abdías y Jonás", "1-4", 'Abdías 1 "y" Jonás 1-4', 5, [(31, 1)] + [(32, c) for c in range(1, 5)]),
    270: ("Habacuc y Sofonías", "1-3", 'Habacuc 1-3 "y" Sofonías 1-3', 6,
          [(35, c) for c in range(1, 4)] + [(36, c) for c in range(1, 4)]),
    351: ("Tito y Filemón", "1-3", 'Tito 1-3 "y" Filemón 1', 4, [(56, 1), (56, 2), (56, 3), (57, 1)]),
    359: ("2 Juan, 3 Juan y Judas", "1", '2 Juan 1, 3 Juan 1 "y" Judas 1', 3, [(63, 1), (64, 1), (65, 1)]),
}
# The other days: (first day, last day, first book, first chapter, last book, last chapter)
SEGMENTS = [(1, 187, 1, 1, 19, 118), (190, 266, 19, 120, 30, 9), (268, 269, 33, 1, 34, 3),
            (271, 350, 37, 1, 55, 4), (352, 358, 58, 1, 62, 5), (360, 365, 66, 1, 66, 22)]

ENCLITIC = r"(?:les|le|los|lo|las|la|me|te|se|nos|os)\b"
NOT_VERBS = {"Jehová", "Josué", "cuánto", "ejército"}  # accented words seen before a loose pronoun


def glue(m):
    # "díjo</w>le", "pagar</w>la": a pronoun written after a verb's markup belongs to the verb
    w = m.group(1)
    verb = w not in NOT_VERBS and (re.search("[áéíóú]", w) or w[-1] in "rd" or w in ("di", "da", "haz", "vi"))
    return w if verb else w + " "


def clean(text):
    # The module sometimes omits the space between a markup element and the next word
    # ("allí</w>también<w>bdelio"); restore it, except for pronouns attached to verbs.
    text = re.sub(r"(\w+)</w>(?=" + ENCLITIC + ")", glue, text)
    text = re.sub(r"(?<=\w)<[^>]*>(?=\w)", " ", text)
    text = re.sub(r"<[^>]*>", "", text)
    return " ".join(text.split())


def read_bible():
    # One diatheke call for the whole Bible; OSIS format (plain format prints Strong's
    # numbers as <G5547> with a space before punctuation).  Lines: "I Samuel 3:4: text".
    out = subprocess.run(["diatheke", "-b", "spaRV1909eb", "-f", "OSIS", "-k", "Gen-Rev"],
                         capture_output=True, text=True, encoding="utf-8", check=True).stdout
    verses, names = [], []
    for line in out.splitlines():
        m = re.match(r"^(.+?) (\d+):(\d+): (.*)$", line)
        if not m:
            assert line.strip() in ("", "(spaRV1909eb)"), line
            continue
        if not names or names[-1] != m.group(1):
            names.append(m.group(1))
        text = clean(m.group(4))
        if text:  # a few verses are empty (their text is in a neighbouring verse)
            verses.append((len(names), int(m.group(2)), int(m.group(3)), text))
    assert len(names) == 66, names
    return verses


def plan_rows():
    rows = {i: FIXED[i] for i in FIXED}
    for d1, d2, b1, c1, b2, c2 in SEGMENTS:
        parts = [[b, c1 if b == b1 else 1, c2 if b == b2 else CHAPTERS[b - 1], 1] for b in range(b1, b2 + 1)]
        # one day per book, the other days shared in proportion to chapters (Sainte-Laguë)
        for _ in range(d2 - d1 + 1 - len(parts)):
            p = max((p for p in parts if p[3] < p[2] - p[1] + 1), key=lambda p: (p[2] - p[1] + 1) / (p[3] + 0.5))
            p[3] += 1
        day = d1
        for b, lo, hi, days in parts:
            n = hi - lo + 1
            for i in range(days):
                a, z = lo + i * n // days, lo + (i + 1) * n // days - 1
                ch = str(a) if a == z else "%d-%d" % (a, z)
                rows[day] = (BOOKS[b - 1], ch, BOOKS[b - 1] + " " + ch, z - a + 1, [(b, c) for c in range(a, z + 1)])
                day += 1
        assert day == d2 + 1
    assert sorted(rows) == list(range(1, 366))
    covered = sorted(bc for r in rows.values() for bc in r[4])
    assert covered == [(b, c) for b in range(1, 67) for c in range(1, CHAPTERS[b - 1] + 1)]
    for r in (rows[i] for i in rows if i not in FIXED):  # row text agrees with what it covers
        b, (a, _, z) = BOOKS.index(r[0]) + 1, r[1].partition("-")
        assert r[4] == [(b, c) for c in range(int(a), int(z or a) + 1)], r
    return [(i, (i - 1) // 7 + 1, rows[i][2], rows[i][0], rows[i][1], 0, rows[i][3]) for i in range(1, 366)]


def main():
    verses = read_bible()
    chapters = {}
    for b, c, v, t in verses:
        chapters.setdefault(b, set()).add(c)
    assert [len(chapters[b]) for b in range(1, 67)] == CHAPTERS and sum(CHAPTERS) == 1189
    assert all(chapters[b] == set(range(1, CHAPTERS[b - 1] + 1)) for b in chapters)
    assert verses == sorted(verses, key=lambda r: r[:3])
    assert sum(1 for r in verses if r[:2] == (19, 119)) == 176
    plans = plan_rows()
    if os.path.exists(DB):
        os.remove(DB)
    con = sqlite3.connect(DB)
    con.execute("CREATE TABLE Bible(Book INTEGER, Chapter INTEGER, Verse INTEGER, Scripture TEXT, color TEXT, done INTEGER)")
    con.executemany("INSERT INTO Bible VALUES (?, ?, ?, ?, NULL, 0)", verses)
    con.execute("CREATE TABLE bible_plans(id INTEGER, week INTEGER, reference TEXT, book TEXT, "
                "chapters TEXT, done INTEGER, total INTEGER)")
    con.executemany("INSERT INTO bible_plans VALUES (?, ?, ?, ?, ?, ?, ?)", plans)
    con.commit()
    con.execute("VACUUM")
    con.close()
    print("%s: %d verses, %d plan days" % (os.path.normpath(DB), len(verses), len(plans)))


if __name__ == "__main__":
    main()
