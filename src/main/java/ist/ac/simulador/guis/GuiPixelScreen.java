package ist.ac.simulador.guis;

import ist.ac.simulador.application.Gui;
import ist.ac.simulador.application.GException;
import ist.ac.simulador.modules.ModulePixelScreen;
import ist.ac.simulador.nucleo.RunningEvent;
import ist.ac.simulador.nucleo.SElement;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

/**
 * Window of a pixel screen: one pixel per memory bit, bytesByRow bytes per row, the most
 * significant bit of each byte on the left.
 */
public class GuiPixelScreen extends Gui {

    private static final int ZOOM = 4;
    /**
     * A 1x1 placeholder until setBaseElement sizes it.
     */
    BufferedImage image = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
    private int bytesByRow = 1;

    private final JPanel screen = new JPanel() {
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            // Scaled by ZOOM: a 32x64 image is drawn at 128x256.
            g.drawImage(image, 0, 0, image.getWidth() * ZOOM, image.getHeight() * ZOOM, null);
        }
    };

    public GuiPixelScreen() {
        super(ModulePixelScreen.class);
        getContentPane().add(screen);
    }

    /** Sizes the screen from the module's geometry. */
    @Override
    public void setBaseElement(SElement e) throws GException {
        super.setBaseElement(e);
        if (e == null) {
            return;
        }
        ModulePixelScreen m = (ModulePixelScreen) e;
        bytesByRow = m.getBytesByRow();
        // rows = 2^wordSize / bytesByRow, at least 1. Word size 8 with 4 bytes per row gives 64
        // rows of 32 pixels.
        int rows = Math.max(1, (1 << m.getWordSize()) / bytesByRow);
        image = new BufferedImage(bytesByRow * 8, rows, BufferedImage.TYPE_INT_RGB);
        screen.setPreferredSize(new Dimension(image.getWidth() * ZOOM, image.getHeight() * ZOOM));
        pack();
    }

    /** Draws the bits of mask from data into the byte at address. */
    private void paintByte(int address, int data, int mask) {
        // With 4 bytes per row, address 9 is row 2, columns 8 to 15.
        int row = address / bytesByRow;
        int col = (address % bytesByRow) * 8;
        // Addresses beyond the last row are ignored.
        if (row >= image.getHeight()) {
            return;
        }
        for (int b = 0; b < 8; b++) {
            if ((mask & (1 << b)) != 0) {
                // Bit 7 is drawn at col and bit 0 at col + 7; 1 is white, 0 black. Bits outside
                // mask keep their pixel.
                image.setRGB(col + 7 - b, row, (data & (1 << b)) != 0 ? Color.WHITE.getRGB() : Color.BLACK.getRGB());
            }
        }
        screen.repaint();
    }

    public RunningEvent getUpdateByteMsg(final int address, final int data, final int mask) {
        return new RunningEvent() {
            protected void perform() {
                paintByte(address, data, mask);
            }
        };
    }

    /** The high byte goes to address, the low one to address + 1. */
    public RunningEvent getUpdateWordMsg(final int address, final int data, final int mask) {
        return new RunningEvent() {
            protected void perform() {
                // Only bits 0-7 are tested, so data and mask need no masking for either byte.
                paintByte(address, data >> 8, mask >> 8);
                paintByte(address + 1, data, mask);
            }
        };
    }

    /** Clears the screen. */
    @Override
    public void reset() {
        // A new TYPE_INT_RGB image starts with every pixel 0, which is black.
        image = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
        screen.repaint();
    }
}
