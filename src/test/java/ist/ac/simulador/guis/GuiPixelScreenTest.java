/*
 * Checks the pixel screen's bus writes: the test drives chip select, write strobe, byte access,
 * address and both data buses itself, and reads rows back from the window's image. Each write
 * settles its values a unit before the strobes fall, then raises WR before CS.
 */
package ist.ac.simulador.guis;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ist.ac.simulador.Bench;
import ist.ac.simulador.Bench.Pins;
import ist.ac.simulador.modules.ModulePixelScreen;
import ist.ac.simulador.nucleo.SOutPort;
import ist.ac.simulador.nucleo.SPort;

import org.junit.jupiter.api.Test;

class GuiPixelScreenTest {

  SOutPort cs = new SOutPort("CS", 1), wr = new SOutPort("WR", 1), rd = new SOutPort("RD", 1),
      ba = new SOutPort("BA", 1), address = new SOutPort("ADDRESS", 4),
      high = new SOutPort("DATA_P", 8), low = new SOutPort("DATA_I", 8);

  /** Writes on the bus as a processor does: strobes low, then WR back high. */
  void write(Bench b, int byteAccess, int a, int h, int l) throws Exception {
    // Address and data change at delay 1 while CS and WR fall at delay 2, so the screen sees
    // stable values on the strobe.
    ba.setDelayedSignalValue(byteAccess, 1);
    address.setDelayedSignalValue(a, 1);
    high.setDelayedSignalValue(h, 1);
    low.setDelayedSignalValue(l, 1);
    cs.setDelayedSignalValue(0, 2);
    wr.setDelayedSignalValue(0, 2);
    b.run(5);
    wr.setDelayedSignalValue(1, 1);
    cs.setDelayedSignalValue(1, 2);
    b.run(5);
  }

  /** One row of pixels, as 0s and 1s. */
  String row(GuiPixelScreen gui, int y) {
    // A pixel counts as 0 only when all its RGB bits are 0; the alpha byte is masked off.
    String s = "";
    for (int x = 0; x < gui.image.getWidth(); x++) {
      s += (gui.image.getRGB(x, y) & 0xFFFFFF) == 0 ? "0" : "1";
    }
    return s;
  }

  @Test
  void bytesAndWordsAreDrawnAndMisalignedWordIsRefused() throws Exception {
    // Rows are 16 pixels, two bytes, wide, so byte address a lands in row a/2.
    ModulePixelScreen screen = new ModulePixelScreen("", "2x4@1");
    Pins pins = new Pins("T", cs, wr, rd, ba, address, high, low);
    Bench b = new Bench(screen, pins);
    for (Object p : pins.getPorts()) {
      for (Object q : screen.getPorts()) {
        if (((SPort) p).getName().equals(((SPort) q).getName())) {
          b.wire((SPort) p, (SPort) q);
        }
      }
    }
    b.start();
    rd.setDelayedSignalValue(1, 1);
    GuiPixelScreen gui = (GuiPixelScreen) screen.getGUI();

    // A byte access at odd address 3 takes the byte on DATA_I, 0x81, into the right half of row 1.
    write(b, 1, 3, 0, 0x81);
    assertEquals("0000000010000001", row(gui, 1));
    // A word at even address 4 puts DATA_P on the left and DATA_I on the right of row 2.
    write(b, 0, 4, 0xF0, 0x0F);
    assertEquals("1111000000001111", row(gui, 2));
    // A word at odd address 7 is refused, so row 3 stays blank.
    write(b, 0, 7, 0xFF, 0xFF);
    assertEquals("0000000000000000", row(gui, 3));
  }
}
