/*
 * Reads text sources from the directory given first and writes the game's binary resources into
 * the directory given second. It stops with an IllegalStateException at the first input that
 * breaks a check. main runs the steps in a fixed order. Strings, sounds, key codes, menus and
 * images each fill parts of the shared static arrays table, ints and soundTypes, and most of them
 * also write their own output files. block then reads the question groups that strings recorded,
 * and header serializes the three shared arrays last, once every slot has been set.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;

/**
 * Builds the game's resource files from the text sources in this folder:
 * i (sound types, the short table, the int table), l (strings), b0 (multi-tap characters, board,
 * question sets, player colours, badge offsets), p (palette), g0..g2 (placeholder images) and
 * s (placeholder sounds). Formats follow GameScreen's readers: run() for i, loadStrings,
 * readBlock/readIntBlock, loadImageGroup/readImage, loadSoundBanks.
 * Usage: java MakeData.java SOURCE_DIR OUTPUT_DIR
 */
public class MakeData {

    static Path dir;
    /**
     * Shorts written by header into i: string group starts at 33..145, image slots at 146..278,
     * sound bank data at 279..291, then the menu ranges; 482 ends just after the last item record,
     * 382 + 25 * 4.
     */
    static final short[] table = new short[482];
    /**
     * Ints written after the shorts: the byte offset of each of the 112 string groups in l at
     * 0..111, then each sound's offset in s, its length in ms and its byte length at 112, 121 and
     * 130 plus its id.
     */
    static final int[] ints = new int[139];
    static final byte[] soundTypes = new byte[9];
    /**
     * Every string in order, texts.txt first, then questions.txt; its size is always the index the
     * next string gets.
     */
    static final List<String> texts = new ArrayList<>();
    // per category * 3 + level: the (string group, first string) of each question group
    @SuppressWarnings("unchecked")
    static final List<int[]>[] questionGroups = new List[18];

    public static void main(String[] args) throws IOException {
        // dir must be set before the first lines call, which resolves file names against it.
        dir = Paths.get(args[0]);
        Path out = Paths.get(args[1]);
        Files.createDirectories(out);
        Map<String, List<String[]>> tables = readKeyed("tables.txt");
        write(out, "l", strings());
        write(out, "s", sounds(tables.get("sound")));
        for (String[] k : tables.get("keys")) { // key codes + 50 (matchesKey)
            // A keys line is 'keys START v1 v2 ...' and value k goes to table[START + k], so 'keys
            // 0 7 9' sets table[0] = 7 and table[1] = 9.
            for (int i = 2; i < k.length; i++) table[Integer.parseInt(k[1]) + i - 2] = (short) Integer.parseInt(k[i]);
        }
        menus();
        images(tables.get("tint"), out);
        // block must come after strings, whose questionGroups it reads.
        write(out, "b0", block(tables));
        // header goes last, since every earlier step writes into table, ints or soundTypes.
        write(out, "i", header());
    }

    // ---- strings: texts.txt (0..102, groups 0..3) and questions.txt (groups 4..) ----

    static byte[] strings() throws IOException {
        // starts holds the first string index of each string group, so its size is the number the
        // next group gets.
        List<Integer> starts = new ArrayList<>();
        for (String line : lines("texts.txt", false)) {
            if (line.startsWith("group ")) {
                // 'group N' lines must count up from 0, each opening a group at the current string
                // count.
                check(Integer.parseInt(line.substring(6).trim()) == starts.size(), "texts.txt: groups in order");
                starts.add(texts.size());
                continue;
            }
            int space = line.indexOf(' ');
            // A line with no space is an index with an empty text.
            int index = Integer.parseInt(space < 0 ? line : line.substring(0, space));
            check(index == texts.size(), "texts.txt: expected index " + texts.size() + ", got " + index);
            String text = space < 0 ? "" : unescape(line.substring(space + 1));
            // layoutLines keeps 100 word records (drawCommands) and 100 line breaks
            check(text.split("[ \n]+").length <= 90, "texts.txt: text " + index + " is too long to lay out");
            // layoutLines reads a number up to ':' after these codes (a %N is filled in first)
            check(!text.matches("(?s).*[\u0013\u0019\u001b\u001c](?![0-9%]*:).*"), "texts.txt: text " + index + ": code without N:");
            texts.add(text);
        }
        check(texts.size() == 103 && starts.size() == 4, "texts.txt: texts 0..102 in groups 0..3");
        for (int i = 0; i < 18; i++) questionGroups[i] = new ArrayList<>();
        int count = 0;
        for (String line : lines("questions.txt", false)) {
            if (line.startsWith("==")) {
                String[] f = line.substring(2).trim().split("\\s+");
                int category = Integer.parseInt(f[0]), level = Integer.parseInt(f[1]);
                check(category < 6 && level < 3, "questions.txt: bad header " + line);
                // A '== CATEGORY LEVEL' header opens a new string group and records it with its
                // first string under category * 3 + level, so '== 4 2' goes to slot 14.
                starts.add(texts.size());
                questionGroups[category * 3 + level].add(new int[] {starts.size() - 1, texts.size()});
                count = 0;
                continue;
            }
            String[] parts = line.split("\\|");
            // A question line adds five strings: the question, the right answer and three wrong
            // ones. starts.size() > 4 means a header came first.
            check(parts.length == 5 && starts.size() > 4, "questions.txt: need a header, then question | right | 3 wrong: " + line);
            // pickQuestion keeps 16 used-flags per question set
            check(++count <= 16, "questions.txt: more than 16 questions in a group");
            for (String part : parts) {
                check(!part.trim().isEmpty(), "questions.txt: empty field: " + line);
                texts.add(part.trim());
            }
        }
        check(starts.size() <= 112, "at most 108 question groups");
        check(texts.size() <= 2803, "at most 2803 strings (GameScreen.texts)");
        for (int i = 0; i < 18; i++) {
            int questions = 0;
            for (int[] g : questionGroups[i]) {
                // Each question takes five strings, so a group of 20 strings counts as 4
                // questions.
                questions += (groupEnd(starts, g[0]) - g[1]) / 5;
            }
            check(questions >= 2, "questions.txt: category " + i / 3 + " level " + i % 3 + " needs 2 questions");
        }
        while (starts.size() <= 112) starts.add(texts.size()); // the unused groups are empty
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        for (int g = 0; g < 112; g++) {
            // Groups go back to back as writeUTF records, each a two-byte length and then modified
            // UTF-8, and ints[g] keeps the byte offset where group g starts.
            ints[g] = data.size();
            for (int i = starts.get(g); i < starts.get(g + 1); i++) {
                data.writeUTF(texts.get(i));
            }
        }
        // There are 113 starts, so group g runs from table[33 + g] up to, but not including,
        // table[34 + g]; the empty groups at the end start and end at the string count.
        for (int g = 0; g <= 112; g++) table[33 + g] = (short) (int) starts.get(g);
        return bytes.toByteArray();
    }

    static int groupEnd(List<Integer> starts, int group) {
        // A group ends where the next one starts, or at the string count if it is the last group.
        return group + 1 < starts.size() ? starts.get(group + 1) : texts.size();
    }

    static String unescape(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length() && s.charAt(i + 1) == 'n') {
                b.append('\n');
                i++;
            } else if (c == '\\' && i + 6 <= s.length() && s.charAt(i + 1) == 'u') {
                b.append((char) Integer.parseInt(s.substring(i + 2, i + 6), 16));
                i += 5;
            } else {
                b.append(c);
            }
        }
        return b.toString();
    }

    // ---- sounds: short MIDI tunes, back to back, bank 0 first ----

    static byte[] sounds(List<String[]> lines) throws IOException {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        // first[bank] is the id of a bank's first sound and stays -1 while the bank has none;
        // count[bank] is its number of sounds.
        int[] first = {-1, -1};
        int[] count = new int[2];
        check(lines.size() == 9, "tables.txt: 9 sounds");
        for (int id = 0; id < 9; id++) {
            String[] f = lines.get(id);
            // A sound line is 'sound ID BANK MS note ...'.
            int bank = Integer.parseInt(f[2]), ms = Integer.parseInt(f[3]);
            // A bank 0 sound is allowed only while no bank 1 sound has come, so the bank 0 ids
            // form one run before the bank 1 ids.
            check(Integer.parseInt(f[1]) == id && bank < 2 && (bank == 1 || count[1] == 0),
                    "tables.txt: sounds 0..8 in order, bank 0 ones first");
            byte[] midi = midi(ms, Arrays.stream(f, 4, f.length).mapToInt(Integer::parseInt).toArray());
            soundTypes[id] = 1; // audio/midi: playSound makes a player of the bytes
            ints[112 + id] = all.size();
            ints[121 + id] = ms;
            ints[130 + id] = midi.length;
            table[283 + id] = (short) id;
            if (count[bank]++ == 0) first[bank] = id;
            all.write(midi);
        }
        table[279] = (short) count[0];
        table[280] = (short) count[1];
        table[281] = (short) first[0];
        table[282] = (short) first[1];
        return all.toByteArray();
    }

    // A format 0 MIDI file: the notes in turn over ms milliseconds (note 0 a rest), at the default
    // 120 beats a minute, 96 ticks a beat, so a tick is 500/96 ms.
    static byte[] midi(int ms, int[] notes) throws IOException {
        ByteArrayOutputStream track = new ByteArrayOutputStream();
        // Every note and rest gets the same length: 500 ms and 4 notes give 500 * 96 / 500 / 4 =
        // 24 ticks each, with integer division rounding down.
        int ticks = ms * 96 / 500 / notes.length, rest = 0;
        for (int note : notes) {
            if (note == 0) {
                // A rest only lengthens the delta time before the next note-on or before the end
                // of the track.
                rest += ticks;
                continue;
            }
            // each delta time is written in one byte, so a note or a rest lasts at most 127 ticks
            check(rest < 128 && ticks < 128, "tables.txt: notes and rests of at most 660 ms");
            // A note-on at velocity 80 after the pending rest, then a note-off after ticks; each
            // event carries its own status byte.
            track.write(new byte[] {(byte) rest, (byte) 0x90, (byte) note, 80, (byte) ticks, (byte) 0x80, (byte) note, 0});
            rest = 0;
        }
        // The end-of-track meta event takes any trailing rest as its delta.
        track.write(new byte[] {(byte) rest, (byte) 0xff, 0x2f, 0});
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(file);
        d.writeBytes("MThd");
        // Header chunk: length 6, format 0, one track, 96 ticks per quarter note.
        d.writeInt(6);
        d.writeShort(0);
        d.writeShort(1);
        d.writeShort(96);
        d.writeBytes("MTrk");
        d.writeInt(track.size());
        track.writeTo(d);
        return file.toByteArray();
    }

    // ---- menus: item records 382..481, scenes 292..366, menu id -> scene 367..381 ----

    static void menus() throws IOException {
        // scenes collects every menu's record in file order, and table[367 + id] keeps the offset
        // where each record starts.
        List<Short> scenes = new ArrayList<>();
        boolean[] defined = new boolean[25];
        for (String line : lines("menus.txt", true)) {
            String[] f = line.split("\\s+");
            int id = Integer.parseInt(f[1]);
            if (f[0].equals("item")) {
                // 'item ID a b c TEXT' stores four shorts at table[382 + ID * 4]; the menu check
                // below treats a 0 third short as a selectable item.
                check(id < 25 && f.length == 6, "menus.txt: item id 0..24 and 4 fields: " + line);
                for (int k = 0; k < 4; k++) table[382 + id * 4 + k] = Short.parseShort(f[2 + k]);
                check(table[382 + id * 4 + 3] < 103, "menus.txt: item text is a text 0..102");
                defined[id] = true;
                continue;
            }
            check(f[0].equals("menu") && id < 15, "menus.txt: menu id 0..14: " + line);
            int type = Integer.parseInt(f[2]);
            // 'menu 2 0 5 1 3' sets table[369] to the current scenes size and adds 0, 5, 2, 1, 3:
            // the type, the next field, the count and the item ids.
            table[367 + id] = (short) scenes.size();
            scenes.add((short) type);
            scenes.add(Short.parseShort(f[3]));
            // Type 0 adds a count and item ids, type 1 adds two more shorts, and any other type
            // adds one 0.
            if (type == 0) {
                check(f.length - 4 <= 8, "menus.txt: at most 8 items a list (menuItemIds)");
                scenes.add((short) (f.length - 4));
                boolean selectable = false;
                for (int i = 4; i < f.length; i++) {
                    int item = Integer.parseInt(f[i]);
                    // defined fills as lines are read, so an item line must come before any menu
                    // that lists it.
                    check(defined[item], "menus.txt: item " + item + " is not defined before menu " + id);
                    selectable |= table[382 + item * 4 + 2] == 0;
                    scenes.add((short) item);
                }
                check(selectable, "menus.txt: menu " + id + " needs a selectable item");
            } else if (type == 1) {
                scenes.add(Short.parseShort(f[4]));
                scenes.add(Short.parseShort(f[5]));
            } else {
                scenes.add((short) 0);
            }
        }
        check(scenes.size() <= 75, "menus.txt: the scenes take at most 75 shorts");
        for (int i = 0; i < scenes.size(); i++) table[292 + i] = scenes.get(i);
    }

    // ---- images: one palette, solid placeholders with a darker outline ----

    static void images(List<String[]> tints, Path out) throws IOException {
        // image[id] holds the id, group, width and height, then the nonzero transforms and a -1
        // end mark; ids without a line stay null.
        int[][] image = new int[129][];
        for (String line : lines("images.txt", true)) {
            String[] f = line.split("\\s+");
            String[] t = f[4].split(",");
            int[] spec = new int[4 + t.length];
            for (int i = 0; i < 4; i++) spec[i] = Integer.parseInt(f[i]);
            int variants = 0;
            for (String transform : t) {
                // Transform 0 is dropped, so '0,2,5' keeps two variants.
                if (Integer.parseInt(transform) != 0) spec[4 + variants++] = Integer.parseInt(transform);
            }
            spec[4 + variants] = -1;
            check(spec[0] < 129 && spec[1] < 3 && variants < 8, "images.txt: bad line " + line);
            image[spec[0]] = spec;
        }
        int[] color = new int[129];
        Arrays.fill(color, 0x909090);
        for (String[] f : tints) {
            int from = Integer.parseInt(f[1]), to = Integer.parseInt(f[2]);
            // A tint line 'tint FROM TO c1 c2 ...' cycles its colours over the ids, so 'tint 10 13
            // A B' gives A, B, A, B to ids 10..13; ids with no tint stay grey.
            for (int id = from; id <= to; id++) color[id] = Integer.decode(f[3 + (id - from) % (f.length - 3)]);
        }
        // palette: index 0 transparent, then a fill and its outline for each colour used
        Map<Integer, Integer> index = new HashMap<>();
        ByteArrayOutputStream palette = new ByteArrayOutputStream();
        DataOutputStream p = new DataOutputStream(palette);
        for (int id = 0; id < 129; id++) {
            // Each colour in use gets a pair of indices, the fill at 1 + 2k and its outline right
            // after, in order of first use by id.
            if (image[id] != null && !index.containsKey(color[id])) {
                index.put(color[id], 1 + 2 * index.size());
                int c = color[id];
                // The outline keeps 5/8 of each channel, so 0x909090 gives 0x5a5a5a.
                int dark = (c >> 16 & 0xff) * 5 / 8 << 16 | (c >> 8 & 0xff) * 5 / 8 << 8 | (c & 0xff) * 5 / 8;
                p.writeShort(rgb565(c));
                p.writeShort(rgb565(dark));
            }
        }
        check(1 + 2 * index.size() <= 255, "too many image colours for one palette");
        ByteArrayOutputStream pfile = new ByteArrayOutputStream();
        // p holds a 1, then the index count including the transparent 0, then the RGB565 shorts of
        // the pairs; index 0 has no stored colour.
        pfile.write(1);
        pfile.write(1 + 2 * index.size());
        pfile.write(palette.toByteArray());
        write(out, "p", pfile.toByteArray());
        int slot = 0;
        for (int group = 0; group < 3; group++) {
            // Slots number the images of all three groups in one sequence, and table[146 + group]
            // is the first slot of a group.
            table[146 + group] = (short) slot;
            ByteArrayOutputStream g = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(g);
            for (int id = 0; id < 129; id++) {
                int[] spec = image[id];
                if (spec == null || spec[1] != group) {
                    continue;
                }
                int w = spec[2], h = spec[3];
                int fill = index.get(color[id]);
                d.writeShort(w);
                d.writeShort(h);
                d.writeByte(0); // palette 0
                for (int y = 0; y < h; y++) {
                    for (int x = 0; x < w; x++) {
                        boolean edge = x == 0 || y == 0 || x == w - 1 || y == h - 1;
                        // Border pixels use the outline index only when both sides exceed 2;
                        // thinner images are all fill.
                        d.writeByte(edge && w > 2 && h > 2 ? fill + 1 : fill);
                    }
                }
                int variants = 0;
                while (spec[4 + variants] >= 0) variants++;
                // readImage computes each variant from the base pixels; only the transform is stored
                d.writeByte(variants);
                for (int v = 0; v < variants; v++) d.writeByte(spec[4 + v]);
                table[150 + id] = (short) slot;
                // An image takes its base slot plus one per variant, so an image with two variants
                // at slot 10 uses 10..12 and the next image starts at 13.
                slot += 1 + variants;
            }
            write(out, "g" + group, g.toByteArray());
        }
        table[149] = (short) slot;
        // slots 220 and 221 are the offscreen card faces
        check(slot <= 220, "images take " + slot + " slots, more than 220");
        // an id with no image draws the image of the id listed before it
        int last = 0;
        // An id before any image gets slot 0, since last starts there.
        for (int id = 0; id < 129; id++) {
            if (image[id] != null) last = table[150 + id];
            else table[150 + id] = (short) last;
        }
    }

    static int rgb565(int c) {
        // Keeps the top 5, 6 and 5 bits of red, green and blue, so 0x909090 becomes 18 << 11 | 36
        // << 5 | 18 = 0x9492.
        return (c >> 19 & 0x1f) << 11 | (c >> 10 & 0x3f) << 5 | (c >> 3 & 0x1f);
    }

    // ---- b0: multi-tap, board, question sets, player colours, badge offsets ----

    static byte[] block(Map<String, List<String[]>> tables) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        StringBuilder chars = new StringBuilder();
        // starts[d] is where digit d's characters begin in chars, and starts[10] closes the last
        // run.
        byte[] starts = new byte[11];
        List<String[]> taps = tables.get("tap");
        check(taps.size() == 10, "tables.txt: tap lines for digits 0..9");
        for (int digit = 0; digit < 10; digit++) {
            String[] f = taps.get(digit);
            check(Integer.parseInt(f[1]) == digit, "tables.txt: tap digits in order");
            starts[digit] = (byte) chars.length();
            chars.append(unescape(f[2]));
        }
        starts[10] = (byte) chars.length();
        check(chars.length() == 51, "tables.txt: 51 multi-tap characters, not " + chars.length());
        // ISO-8859-1 gives one byte per char, so the 51 bytes line up with the offsets in starts.
        d.write(chars.toString().getBytes(StandardCharsets.ISO_8859_1));
        d.write(starts);
        String[] board = tables.get("board").get(0);
        check(board.length == 13, "tables.txt: board has 12 squares");
        for (int spoke = 0; spoke < 6; spoke++) {
            for (int square = 0; square < 12; square++) {
                String t = board[1 + square];
                // Square codes on each spoke: 'any' is 6, 'again' is 8, 'hq' is 10 + spoke, and
                // any other code is n from its second char on, giving (spoke + n) % 6, so 'c2' on
                // spoke 5 is 1.
                d.writeInt(t.equals("any") ? 6 : t.equals("hq") ? 10 + spoke : t.equals("again") ? 8
                        : (spoke + Integer.parseInt(t.substring(1))) % 6);
            }
        }
        for (int category = 0; category < 6; category++) {
            for (int level = 0; level < 3; level++) {
                List<int[]> groups = questionGroups[category * 3 + level];
                for (int set = 0; set < 6; set++) {
                    // The six sets cycle through the groups, so two groups give 0, 1, 0, 1, 0, 1;
                    // the check in strings of two questions per slot means each slot has at least
                    // one group.
                    int[] g = groups.get(set % groups.size());
                    d.writeInt(g[0]);
                    d.writeInt(g[1]);
                }
            }
        }
        String[] colors = tables.get("colors").get(0);
        check(colors.length == 10, "tables.txt: 9 player colours");
        for (int i = 1; i < 10; i++) d.writeInt(Integer.decode(colors[i]));
        List<String[]> badges = tables.get("badge");
        check(badges.size() == 3, "tables.txt: badge lines for teams 0..2");
        for (String[] f : badges) {
            check(f.length == 14, "tables.txt: a badge line has 6 x y pairs");
            for (int i = 2; i < 14; i++) d.writeByte(Integer.parseInt(f[i]));
        }
        // 62 multi-tap bytes + 288 board + 864 question-set + 36 colour + 36 badge bytes = 1286.
        check(d.size() == 1286, "b0 is 1286 bytes");
        return bytes.toByteArray();
    }

    static byte[] header() throws IOException {
        // i holds 9 sound type bytes, 482 big-endian shorts and 139 ints: 9 + 964 + 556 = 1529
        // bytes.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        d.write(soundTypes);
        for (short s : table) d.writeShort(s);
        for (int i : ints) d.writeInt(i);
        return bytes.toByteArray();
    }

    // ---- helpers ----

    /** Lines without blank lines and '#' comment lines; with strip, also without " #..." tails. */
    static List<String> lines(String name, boolean strip) throws IOException {
        List<String> result = new ArrayList<>();
        for (String line : Files.readAllLines(dir.resolve(name), StandardCharsets.UTF_8)) {
            // strip cuts at the first ' #', so a '#' with no space before it stays in the line.
            if (strip && line.indexOf(" #") >= 0) {
                line = line.substring(0, line.indexOf(" #"));
            }
            // Without strip a line keeps its spaces, and it counts as a comment only when '#' is
            // its very first char.
            if (!line.trim().isEmpty() && !line.startsWith("#")) {
                result.add(strip ? line.trim() : line);
            }
        }
        return result;
    }

    static Map<String, List<String[]>> readKeyed(String name) throws IOException {
        Map<String, List<String[]>> map = new HashMap<>();
        for (String line : lines(name, true)) {
            String[] f = line.split("\\s+");
            // Lines group by their first word in file order, and that word stays as field 0, so
            // 'sound 3 0 ...' goes under 'sound'.
            map.computeIfAbsent(f[0], k -> new ArrayList<>()).add(f);
        }
        return map;
    }

    static void write(Path out, String name, byte[] data) throws IOException {
        Files.write(out.resolve(name), data);
    }

    static void check(boolean ok, String message) {
        // The first failed check stops the build with its message; files written before it stay in
        // the output directory.
        if (!ok) throw new IllegalStateException(message);
    }
}
