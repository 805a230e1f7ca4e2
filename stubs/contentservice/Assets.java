// Stand-in for the content service's asset hosts (s.assethub.example, dl.assethub.example): serves
// the stored uploads (avatars, banners, screenshots, group and message images), skin previews,
// content downloads and the texture-pack templates; a missing file is a 404. Also draws the small
// PNG pictures and packs the zip files that the seed needs.
package contentservice;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.function.IntBinaryOperator;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class Assets {
    private Assets() {
    }

    /** The file at the request's path, or null when it is no asset path (or the file is missing). */
    static Store.Blob serve(Store s, Req r) {
        Store.Blob stored = s.blobs.get(r.path());
        if (stored != null) return stored;
        // api.creator.example/skin_templates.txt: names to build random skins from, one a line
        if (r.path().equals("skin_templates.txt")) {
            StringBuilder names = new StringBuilder();
            for (Store.User u : s.users.values()) names.append(u.name).append('\n');
            return new Store.Blob("text/plain; charset=utf-8", names.toString().getBytes(StandardCharsets.UTF_8), "skin_templates.txt");
        }
        // skins/{id}/preview/{n}.png and all.png: the skin's texture of its latest version
        if (r.size() == 4 && r.seg(0).equals("skins") && r.seg(2).equals("preview")) {
            Store.Item it = s.items.get(r.num(1));
            Store.Version v = it == null || it.type != 5 ? null : it.latest();
            return v == null ? null : s.blobs.get(v.fileKey);
        }
        // texturepacks/download/template/{id}
        if (r.size() == 4 && r.path().startsWith("texturepacks/download/template/")) {
            return s.templateIds.contains(r.num(3))
                    ? new Store.Blob("application/zip", texturePackTemplate(), "template.zip") : null;
        }
        // {type}/{id}/download/version={versionId or versionCode, 0 = latest}
        if (r.size() == 4 && r.seg(2).equals("download") && r.seg(3).startsWith("version=")) {
            Store.Item it = s.items.get(r.num(1));
            if (it == null || it.type != r.num(0)) return null;
            long wanted = r.num(3);
            Store.Version v = wanted <= 0 ? it.latest() : null;
            for (Store.Version each : it.versions) {
                if (each.id == wanted || (v == null && each.code == wanted)) v = each;
            }
            if (v == null) return null;
            it.downloads++;
            return s.blobs.get(v.fileKey);
        }
        return null;
    }

    /** True for the paths that only the asset hosts answer, so a miss there is a plain 404. */
    static boolean isAssetPath(Req r) {
        String host = r.host;
        return host.startsWith("s.") || host.startsWith("dl.");
    }

    // ---- images

    static String contentType(byte[] data, String filename) {
        String name = filename == null ? "" : filename.toLowerCase(Locale.ROOT);
        if (startsWith(data, 0x89, 'P', 'N', 'G')) return "image/png";
        if (startsWith(data, 0xFF, 0xD8)) return "image/jpeg";
        if (startsWith(data, 'G', 'I', 'F', '8')) return "image/gif";
        if (startsWith(data, 'R', 'I', 'F', 'F') && data.length > 12 && data[8] == 'W' && data[9] == 'E') return "image/webp";
        if (startsWith(data, 'P', 'K', 3, 4)) return "application/zip";
        if (name.endsWith(".js") || name.endsWith(".txt")) return "text/plain; charset=utf-8";
        return "application/octet-stream";
    }

    static boolean isImage(byte[] data) {
        return data != null && contentType(data, null).startsWith("image/");
    }

    /** Width and height of a PNG, GIF or JPEG, or null. */
    static int[] imageSize(byte[] d) {
        if (startsWith(d, 0x89, 'P', 'N', 'G') && d.length >= 24) return new int[]{be32(d, 16), be32(d, 20)};
        if (startsWith(d, 'G', 'I', 'F', '8') && d.length >= 10) {
            return new int[]{(d[6] & 0xFF) | (d[7] & 0xFF) << 8, (d[8] & 0xFF) | (d[9] & 0xFF) << 8};
        }
        if (startsWith(d, 0xFF, 0xD8)) {
            int i = 2;
            while (i + 9 < d.length && (d[i] & 0xFF) == 0xFF) {
                int marker = d[i + 1] & 0xFF;
                int length = (d[i + 2] & 0xFF) << 8 | (d[i + 3] & 0xFF);
                if (marker >= 0xC0 && marker <= 0xCF && marker != 0xC4 && marker != 0xC8 && marker != 0xCC) {
                    return new int[]{(d[i + 7] & 0xFF) << 8 | (d[i + 8] & 0xFF), (d[i + 5] & 0xFF) << 8 | (d[i + 6] & 0xFF)};
                }
                i += 2 + length;
            }
        }
        return null;
    }

    /** A PNG of w x h pixels; argb gives each pixel's colour. */
    static byte[] png(int w, int h, IntBinaryOperator argb) {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < h; y++) {
            raw.write(0);
            for (int x = 0; x < w; x++) {
                int c = argb.applyAsInt(x, y);
                raw.write(c >> 16);
                raw.write(c >> 8);
                raw.write(c);
                raw.write(c >>> 24);
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!deflater.finished()) packed.write(buf, 0, deflater.deflate(buf));
        deflater.end();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x89);
        out.writeBytes("PNG\r\n\u001a\n".getBytes(StandardCharsets.ISO_8859_1));
        chunk(out, "IHDR", new byte[]{(byte) (w >> 24), (byte) (w >> 16), (byte) (w >> 8), (byte) w,
                (byte) (h >> 24), (byte) (h >> 16), (byte) (h >> 8), (byte) h, 8, 6, 0, 0, 0});
        chunk(out, "IDAT", packed.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    /** A diagonal two-colour gradient in the hue given (degrees). */
    static byte[] picture(int w, int h, int hue) {
        int a = hsv(hue, 0.55f, 0.95f), b = hsv(hue + 40, 0.8f, 0.55f);
        return png(w, h, (x, y) -> blend(a, b, (x + y) / (float) (w + h)));
    }

    /** Rank badge: a filled circle whose hue follows the rank. */
    static byte[] badge(int rank) {
        int color = hsv(rank * 36, 0.75f, 0.9f);
        return png(48, 48, (x, y) -> (x - 24) * (x - 24) + (y - 24) * (y - 24) <= 22 * 22 ? color : 0);
    }

    /** A 64x32 skin texture: head, body, arms and legs areas in the hue given. */
    static byte[] skin(int hue) {
        int skinTone = 0xFFE0B090, shirt = hsv(hue, 0.7f, 0.8f), trousers = hsv(hue + 180, 0.6f, 0.5f);
        return png(64, 32, (x, y) -> {
            if (y < 16) return x < 32 ? skinTone : 0; // head, then the empty hat layer
            if (x < 16) return trousers;              // legs
            if (x < 40) return shirt;                 // body
            if (x < 56) return skinTone;              // arms
            return 0;
        });
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] t = type.getBytes(StandardCharsets.ISO_8859_1);
        out.write(data.length >> 24);
        out.write(data.length >> 16);
        out.write(data.length >> 8);
        out.write(data.length);
        out.writeBytes(t);
        out.writeBytes(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        long c = crc.getValue();
        out.write((int) (c >> 24));
        out.write((int) (c >> 16));
        out.write((int) (c >> 8));
        out.write((int) c);
    }

    /** Hue in degrees, saturation and value 0..1, to an opaque ARGB colour. */
    private static int hsv(int hue, float s, float v) {
        float h = (((hue % 360) + 360) % 360) / 60f;
        float c = v * s, x = c * (1 - Math.abs(h % 2 - 1)), m = v - c;
        float[] rgb = h < 1 ? new float[]{c, x, 0} : h < 2 ? new float[]{x, c, 0} : h < 3 ? new float[]{0, c, x}
                : h < 4 ? new float[]{0, x, c} : h < 5 ? new float[]{x, 0, c} : new float[]{c, 0, x};
        return 0xFF000000 | Math.round((rgb[0] + m) * 255) << 16 | Math.round((rgb[1] + m) * 255) << 8 | Math.round((rgb[2] + m) * 255);
    }

    private static int blend(int a, int b, float f) {
        int r = (int) (((a >> 16) & 0xFF) * (1 - f) + ((b >> 16) & 0xFF) * f);
        int g = (int) (((a >> 8) & 0xFF) * (1 - f) + ((b >> 8) & 0xFF) * f);
        int bl = (int) ((a & 0xFF) * (1 - f) + (b & 0xFF) * f);
        return 0xFF000000 | r << 16 | g << 8 | bl;
    }

    // ---- files for the seed and the templates

    /** The downloadable file of a seed item (seeds and servers have none). */
    static byte[] seedFile(Store.Item it) {
        switch (it.type) {
            case 1:
                return zip("levelname.txt", it.name.getBytes(StandardCharsets.UTF_8), "level.dat", new byte[]{8, 0, 0, 0});
            case 2:
                return ("// " + it.name + "\nfunction newLevel() {\n  clientMessage(\"" + it.name.replace("\"", "") + " loaded\");\n}\n")
                        .getBytes(StandardCharsets.UTF_8);
            case 5:
                return skin((int) it.id * 47);
            case 6:
                return texturePackTemplate();
            default:
                return null;
        }
    }

    static String seedFileName(Store.Item it) {
        String base = it.name.replaceAll("[^A-Za-z0-9]+", "_");
        return base + new String[]{"", ".zip", ".js", "", "", ".png", ".zip"}[it.type];
    }

    /** A resource-pack template of the layout the texture-pack creator edits (textures/blocks, items, armor, painting). */
    static byte[] texturePackTemplate() {
        String manifest = "{\"format_version\":1,\"header\":{\"name\":\"Template\",\"uuid\":\"00000000-0000-4000-8000-000000000000\","
                + "\"version\":[0,0,1]},\"modules\":[]}";
        Object[] entries = {
                "manifest.json", manifest.getBytes(StandardCharsets.UTF_8),
                "textures.list", "[]".getBytes(StandardCharsets.UTF_8),
                "pack_icon.png", picture(64, 64, 120),
                "textures/blocks/stone.png", picture(16, 16, 0),
                "textures/blocks/dirt.png", picture(16, 16, 30),
                "textures/blocks/planks_oak.png", picture(16, 16, 45),
                "textures/items/apple.png", picture(16, 16, 350),
                "textures/items/diamond.png", picture(16, 16, 180),
                "textures/painting/kz.png", picture(256, 256, 270),
        };
        Object[] all = new Object[entries.length + 20];
        System.arraycopy(entries, 0, all, 0, entries.length);
        int i = entries.length;
        for (String armor : new String[]{"chain", "cloth", "diamond", "gold", "iron"}) {
            for (int part = 1; part <= 2; part++) {
                all[i++] = "textures/models/armor/" + armor + "_" + part + ".png";
                all[i++] = picture(64, 32, armor.hashCode() + part * 20);
            }
        }
        return zip(all);
    }

    /** A zip of alternating entry names and contents. */
    static byte[] zip(Object... namesAndData) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i + 1 < namesAndData.length; i += 2) {
                zip.putNextEntry(new ZipEntry((String) namesAndData[i]));
                zip.write((byte[]) namesAndData[i + 1]);
                zip.closeEntry();
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    private static boolean startsWith(byte[] d, int... prefix) {
        if (d == null || d.length < prefix.length) return false;
        for (int i = 0; i < prefix.length; i++) {
            if ((d[i] & 0xFF) != (prefix[i] & 0xFF)) return false;
        }
        return true;
    }

    private static int be32(byte[] d, int i) {
        return (d[i] & 0xFF) << 24 | (d[i + 1] & 0xFF) << 16 | (d[i + 2] & 0xFF) << 8 | (d[i + 3] & 0xFF);
    }
}
