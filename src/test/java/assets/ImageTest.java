/*
 * Tests the image host function against a 400x200 PNG of coloured stripes, written once to a temp
 * resources folder. path wraps that source in an ImageDict and gets back the URL path of the
 * transformed image. transform reads that file back, and assertImage checks its size and chosen
 * pixels. The cases cover the sizes given by resize, fill, fit, warp and series; the region each
 * crop keeps; monochrome colour; inputs that give null; same-named classpath images; and reuse of
 * a file already on disk.
 */
package assets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ImageTest {
    /**
     * Plain 24-bit RGB values; assertImage masks off alpha before comparing against them.
     */
    static final int RED = 0xff0000, GREEN = 0x00ff00, BLUE = 0x0000ff, WHITE = 0xffffff, MAGENTA = 0xff00ff;

    @TempDir
    static Path resources;

    static String source;

    /** A 400x200 image of four vertical stripes: red, green, blue and white */
    @BeforeAll
    static void image() throws Exception {
        ThemeInterface.setResourcesPath(resources.toString());
        BufferedImage image = new BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB);
        int[] stripes = {RED, GREEN, BLUE, WHITE};
        for (int x = 0; x < 400; x++) {
            for (int y = 0; y < 200; y++) {
                // x / 100 picks the stripe: columns 0 to 99 are red, 100 to 199 green, 200 to 299
                // blue and 300 to 399 white.
                image.setRGB(x, y, stripes[x / 100]);
            }
        }
        source = resources.resolve("stripes.png").toString();
        ImageIO.write(image, "png", new File(source));
    }

    static String path(String size, String filter) {
        HostFunctions host = HostFunctionRegistry.get();
        // The one size string is passed as both width and height.
        return host.image(host.new ImageDict(0, 0, "stripes.png", "image/png", null, source), size, size, filter);
    }

    static BufferedImage transform(String size, String filter) throws Exception {
        // The returned path starts with a slash, which is dropped so that it resolves inside the
        // resources folder.
        return ImageIO.read(resources.resolve(path(size, filter).substring(1)).toFile());
    }

    /**
     * pixels holds triples of x, y and expected RGB; the size is compared as one "WxH" string, so
     * a failure shows both sides.
     */
    static void assertImage(int width, int height, BufferedImage image, int... pixels) {
        assertEquals(width + "x" + height, image.getWidth() + "x" + image.getHeight());
        for (int i = 0; i < pixels.length; i += 3) {
            assertEquals(pixels[i + 2], image.getRGB(pixels[i], pixels[i + 1]) & 0xffffff, "pixel " + pixels[i] + "," + pixels[i + 1]);
        }
    }

    @Test
    void imageFilterInATemplateWritesTheResizedImage() throws Exception {
        // The JSON context supplies the logo entry the template filters.
        Map<String, Object> context = new JsonToMap().convertJsonToMap("unused");

        String page = TemplateRun.render("image", "{{ logo | image(20, 20, 'fill') }}", context);

        assertEquals("/media/logo_png_20_20_fill_png.png", page);
        assertImage(40, 20, ImageIO.read(resources.resolve(page.substring(1)).toFile()));
    }

    @Test
    void resizeFillFitWarpAndSeriesGiveTheirSizes() throws Exception {
        assertImage(300, 150, transform("100", "resize(50)"));
        // fill scales to cover the box, so 400x200 at 100 becomes 200x100; fit scales to lie
        // inside it, giving 100x50; warp ignores the aspect ratio, so x 10 maps to source x 40
        // (red) and x 90 to source x 360 (white).
        assertImage(200, 100, transform("100", "fill"));
        assertImage(100, 50, transform("100", "fit"));
        assertImage(100, 100, transform("100", "warp"), 10, 50, RED, 90, 50, WHITE);
        // fill gives 200x100 and crop then keeps its centre 100x100, which is source x 100 to 299:
        // x 5 maps to source x 110 (green) and x 95 to source x 290 (blue).
        assertImage(100, 100, transform("100", "series(fill, crop)"), 5, 50, GREEN, 95, 50, BLUE);
    }

    @Test
    void cropsKeepTheirRegion() throws Exception {
        // With no scaling, a centre 100x100 crop of 400x200 spans source x 150 to 249, so x 0 is
        // green and x 99 is blue.
        assertImage(100, 100, transform("100", "crop(center)"), 0, 50, GREEN, 99, 50, BLUE);
        assertImage(100, 100, transform("100", "crop(top-left)"), 0, 0, RED, 99, 99, RED);
        assertImage(100, 100, transform("100", "crop(bottom-right)"), 0, 0, WHITE, 99, 99, WHITE);
        assertImage(100, 100, transform("100", "crop(smart)"));
        // A 300x300 crop of a 200-high image spans source x 50 to 349, and the 50 rows above and
        // below are filled with the given colour; x 150 is source x 200, which is blue.
        assertImage(300, 300, transform("300", "crop(center, ff00ff)"), 150, 10, MAGENTA, 150, 150, BLUE, 150, 290, MAGENTA);
    }

    /**
     * 0xC0 is 192 and 76 × 192 / 255 is about 57, so red maps to 76, 57, 57.
     */
    @Test
    void monochromeMapsLuminanceOntoTheColourRamp() throws Exception {
        // red has luminance 76: 76/255 of FFC0C0
        assertImage(100, 100, transform("100", "monochrome"), 10, 50, 76 << 16 | 57 << 8 | 57);
    }

    @Test
    void unknownFilterBadColourAndAFilterWithoutBothSizesGiveNoImage() {
        // blur is not a known filter, zzz is not a hex colour, and a missing height also gives
        // null.
        assertNull(path("100", "blur"));
        assertNull(path("100", "crop(center, zzz)"));
        HostFunctions host = HostFunctionRegistry.get();
        assertNull(host.image(host.new ImageDict(0, 0, "stripes.png", "image/png", null, source), "100", null, "fill"));
    }

    @Test
    void classpathImagesOfTheSameNameInTwoFoldersStayApart() throws Exception {
        // Two files named pic.png in different folders under the test classes root, told apart by
        // their centre pixel.
        for (String folder : List.of("red", "blue")) {
            BufferedImage image = new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB);
            image.setRGB(5, 5, folder.equals("red") ? RED : BLUE);
            File file = TemplateRun.ROOT.resolve("shots/" + folder + "/pic.png").toFile();
            file.getParentFile().mkdirs();
            ImageIO.write(image, "png", file);
        }
        HostFunctions host = HostFunctionRegistry.get();
        // The last ImageDict argument here is a class path relative path, while the name, size and
        // filter are the same for both folders.
        Function<String, String> shot = folder -> host.image(host.new ImageDict(0, 0, "pic.png", "image/png", null, "shots/" + folder + "/pic.png"), "10", "10", "warp");

        shot.apply("red");
        shot.apply("red");
        // Red is produced twice first; blue must still give its own pixel, so the output is not
        // keyed by the file name alone.
        assertImage(10, 10, ImageIO.read(resources.resolve(shot.apply("blue").substring(1)).toFile()), 5, 5, BLUE);
    }

    @Test
    void anExistingMediaFileIsReused() throws Exception {
        File media = resources.resolve(path("50", "warp").substring(1)).toFile();
        // Overwrites the file the first call produced with a 1x1 image.
        ImageIO.write(new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB), "png", media);

        // The repeat call returns that 1x1 file, so a file already at the output path is not
        // regenerated.
        assertImage(1, 1, transform("50", "warp"));
    }
}
