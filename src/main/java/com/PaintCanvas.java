/*
 * Draws a 19 by 15 honeycomb of 285 hexagons, each labelled with one character of a shuffled
 * string, and tracks a comma-separated list of chosen cell indexes. The first paint builds and
 * caches the hexagons; every paint draws the chosen cells filled yellow. findHex and highLightHex
 * test points against the cached cells, so they act only after one paint. setPassword, setLetters,
 * getLetters, getCells and clearIt read or replace the shared shuffled string and cell list.
 */
package com;

import java.awt.Polygon;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

public class PaintCanvas extends Canvas {

	private class HexMaskData {
		public int x;
		public int y;

		public HexMaskData(int x, int y) {
			this.x = x;
			this.y = y;
		}
	}

	private String alphabet = null;
	private String scrambled = null;
	private String cells = null;
	private ArrayList<Polygon> polys = new ArrayList<Polygon>();
	private Font font = null;
	private Color disabledColor = null;
	private boolean disabled;

	/**
	 * Per-vertex offsets subtracted from a cell's points to pull the yellow fill 1 to 2 pixels
	 * inside the outline; the seventh entry matches the repeated closing point.
	 */
	private HexMaskData innerHex[] = { new HexMaskData(0, 2), new HexMaskData(1, 0), new HexMaskData(1, 0),
			new HexMaskData(0, -2), new HexMaskData(-1, 0), new HexMaskData(-1, 0), new HexMaskData(0, 2) };

	/**
	 * Larger inward offsets (7 to 8 pixels) for hit tests, so a touch on the shared edge of two
	 * cells matches neither. Neighbours are 34 pixels apart, which leaves about 14 pixels between
	 * the shrunken areas.
	 */
	private HexMaskData touchHex[] = { new HexMaskData(0, 8), new HexMaskData(7, 0), new HexMaskData(7, 0),
			new HexMaskData(0, -8), new HexMaskData(-7, 0), new HexMaskData(-7, 0), new HexMaskData(0, 8) };
	/**
	 * Cell most recently added by findHex, kept to ignore repeated hits on the same cell.
	 */
	private Polygon lastPoly = null;

	public PaintCanvas(Composite parent, int style) {
		super(parent, style);
		disabled = true;
		font = new Font(getDisplay(), "Arial", 10, SWT.BOLD);
		disabledColor = new Color(getDisplay(), 150, 150, 255);
		addDisposeListener(new DisposeListener() {

			public void widgetDisposed(DisposeEvent e) {
				font.dispose();
				disabledColor.dispose();
			}
		});
		addPaintListener(new PaintListener() {

			public void paintControl(PaintEvent e) {
				e.gc.setForeground(e.gc.getDevice().getSystemColor(SWT.COLOR_BLACK));
				e.gc.fillRectangle(getClientArea());
				e.gc.drawRectangle(getClientArea().x, getClientArea().y, (getClientArea().width - 1),
						(getClientArea().height - 1));

				if (scrambled == null) {
					scrambled = getScrambled();
				}

				// Cell centre is x = 20 + 34*j + offset, y = 21 + 30*k, radius 20; odd rows shift
				// right by 17 so rows interlock. For example, row 1 column 2 is centred at (105,
				// 51). idx = k*15 + j runs 0..284, so scrambled must hold at least 285 characters.
				int x = 20;
				int y = 21;
				int offset = 0;
				int tOffset = 14;
				int idx = 0;
				for (int k = 0; k < 19; k++) {
					for (int j = 0; j < 15; j++) {
						Polygon pg = getHexagon(x + j * 34 + offset, y + k * 30, 20);

						int[] points = new int[pg.npoints * 2];

						int pointIndex = 0;
						for (int i = 0; i < pg.npoints; i++) {
							points[pointIndex++] = pg.xpoints[i];
							points[pointIndex++] = pg.ypoints[i];
						}

						if (disabled) {
							e.gc.setForeground(e.gc.getDevice().getSystemColor(SWT.COLOR_GRAY));
						} else {
							e.gc.setForeground(e.gc.getDevice().getSystemColor(SWT.COLOR_BLACK));
						}
						e.gc.drawPolygon(points);

						// Polygons are cached only on the first paint; later paints and clearIt keep
						// the same 285 entries, as their places do not depend on the canvas size.
						if (polys.size() < 285) {
							polys.add(pg);
						}

						Rectangle rec = pg.getBounds();
						e.gc.setFont(font);
						if (disabled) {
							e.gc.setForeground(disabledColor);
						} else {
							e.gc.setForeground(e.gc.getDevice().getSystemColor(SWT.COLOR_BLUE));
						}
						e.gc.drawText(scrambled.substring(idx, (idx + 1)), rec.x + tOffset, rec.y + 11);
						idx++;
					}
					offset += 17;
					tOffset = 14;
					if ((k + 1) % 2 == 0) {
						offset = 0;
						tOffset = 14;
					}
				}

				// An entry that is not a number counts as cell 0. An index seen earlier in the
				// list is drawn with a trailing "*". Each index must lie in 0..284.
				ArrayList<Integer> c = new ArrayList<Integer>();
				if (cells != null) {
					for (String s : cells.split(",")) {
						boolean tooMany = false;

						idx = 0;
						try {
							idx = Integer.parseInt(s);
						} catch (NumberFormatException e1) {
						}
						if (c.contains(idx)) {
							tooMany = true;
						}
						c.add(idx);
						e.gc.setBackground(e.gc.getDevice().getSystemColor(SWT.COLOR_YELLOW));
						Polygon pg = polys.get(idx);
						int[] points = new int[pg.npoints * 2];
						int pointIndex = 0;
						for (int pt = 0; pt < pg.npoints; pt++) {
							points[pointIndex++] = pg.xpoints[pt] - innerHex[pt].x;
							points[pointIndex++] = pg.ypoints[pt] - innerHex[pt].y;
						}
						e.gc.fillPolygon(points);
						e.gc.setForeground(e.gc.getDevice().getSystemColor(SWT.COLOR_BLUE));
						e.gc.setFont(font);
						if (tooMany) {
							e.gc.drawText(scrambled.substring(idx, (idx + 1)) + "*", pg.xpoints[3] - 3, pg.ypoints[3] + 11);
							System.out.println("found one " + scrambled.substring(idx, (idx + 1)));
						} else {
							e.gc.drawText(scrambled.substring(idx, (idx + 1)), pg.xpoints[3] - 3, pg.ypoints[3] + 11);
						}
					}
				}
			}
		});
	}

	/**
	 * Seven vertices at 60-degree steps, starting straight below the centre (screen y grows
	 * downward); the seventh repeats the first. With h = 20 they are (x, y+20), (x+17, y+10),
	 * (x+17, y-10), (x, y-20), (x-17, y-10), (x-17, y+10), so index 3 is the top vertex used to
	 * place labels.
	 */
	private Polygon getHexagon(int x, int y, int h) {

		Polygon hexagon = new Polygon();
		for (int i = 0; i < 7; i++) {
			double angle = Math.PI / 3.0 * i;
			hexagon.addPoint(((int) Math.round(x + Math.sin(angle) * h)), ((int) Math.round(y + Math.cos(angle) * h)));
		}
		return hexagon;
	}

	/**
	 * Builds the alphabet once: printable codes 32 to 126 except 92, three times over (94 each,
	 * 282), plus codes 65 to 67. That gives exactly 285 characters, one per cell; each call
	 * returns a new random permutation of it.
	 */
	private String getScrambled() {
		if (alphabet == null) {
			for (int i = 32; i < 127; i++) {
				if (i != 92) {// Bad char
					if (alphabet == null) {
						alphabet = String.format("%c", i);
					} else {
						alphabet += String.format("%c", i);
					}
				}
			}
			for (int i = 32; i < 127; i++) {
				if (i != 92) {// Bad char
					if (alphabet == null) {
						alphabet = String.format("%c", i);
					} else {
						alphabet += String.format("%c", i);
					}
				}
			}
			for (int i = 32; i < 127; i++) {
				if (i != 92) {// Bad char
					if (alphabet == null) {
						alphabet = String.format("%c", i);
					} else {
						alphabet += String.format("%c", i);
					}
				}
			}
			for (int i = 65; i < 68; i++) {
				if (alphabet == null) {
					alphabet = String.format("%c", i);
				} else {
					alphabet += String.format("%c", i);
				}
			}
		}
		// split("") yields one-character strings, and the fixed-size list from asList still allows
		// shuffle.
		List<String> letters = Arrays.asList(alphabet.split(""));
		Collections.shuffle(letters);
		StringBuilder sb = new StringBuilder(alphabet.length());
		for (String c : letters) {
			sb.append(c);
		}
		return sb.toString();
	}

	public void setDisabled(boolean flag) {
		disabled = flag;
		redraw();
	}

	/**
	 * Draws straight onto the control with a temporary GC, so the highlight is not stored; the
	 * next paint removes it unless the cell is in cells.
	 */
	public void highLightHex(int x, int y) {
		if (disabled) {
			return;
		}
		int idx = 0;
		for (Polygon pg : polys) {
			Polygon p = new Polygon();
			for (int z = 0; z < pg.npoints; z++) {
				p.addPoint(pg.xpoints[z] - touchHex[z].x, pg.ypoints[z] - touchHex[z].y);
			}
			if (p.contains(x, y)) {
				int[] points = new int[pg.npoints * 2];
				int pointIndex = 0;
				for (int i = 0; i < pg.npoints; i++) {
					points[pointIndex++] = pg.xpoints[i] - innerHex[i].x;
					points[pointIndex++] = pg.ypoints[i] - innerHex[i].y;
				}
				GC gc = new GC(this);
				gc.setBackground(gc.getDevice().getSystemColor(SWT.COLOR_YELLOW));
				gc.fillPolygon(points);
				gc.setForeground(gc.getDevice().getSystemColor(SWT.COLOR_BLUE));
				gc.setFont(font);
				gc.drawText(scrambled.substring(idx, (idx + 1)), pg.xpoints[3] - 3, pg.ypoints[3] + 11);
				gc.dispose();
				break;
			}
			idx++;
		}
	}

	/**
	 * Returns the letter of a newly added cell. It returns null when disabled, when the point hits
	 * no cell, or when it hits the last added cell again.
	 */
	public String findHex(int x, int y) {
		String letter = null;
		if (disabled) {
			return null;
		}
		int pidx = 0;
		while (pidx < polys.size()) {
			Polygon pg = polys.get(pidx);
			Polygon p = new Polygon();
			for (int z = 0; z < pg.npoints; z++) {
				p.addPoint(pg.xpoints[z] - touchHex[z].x, pg.ypoints[z] - touchHex[z].y);
			}
			if (p.contains(x, y)) {
				// Staying on the same cell adds it only once; picking a different cell and then
				// returning to it adds it again. The letter is given only when its cell is added.
				if (!pg.equals(lastPoly)) {
					letter = scrambled.substring(pidx, (pidx + 1));
					lastPoly = pg;
					if (cells == null) {
						cells = "" + pidx;
					} else {
						cells += "," + pidx;
					}
				}
				break;
			}
			pidx++;
		}
		return letter;
	}

	/**
	 * Rebuilds cells so each character takes the first cell holding it that is still unused; e.g.
	 * "aa" takes the first two cells showing 'a'. Each character appears three times (four for
	 * codes 65 to 67). A further repeat, or a character not in the alphabet, gets no cell and is
	 * skipped. Needs scrambled to be set, and does not redraw.
	 */
	public void setPassword(String pwd) {
		ArrayList<Integer> c = new ArrayList<Integer>();
		cells = null;
		boolean found;
		for (int j = 0; j < pwd.length(); j++) {
			char ch = pwd.charAt(j);
			found = false;
			for (int i = 0; i < scrambled.length(); i++) {
				if (ch == scrambled.charAt(i)) {
					if (!c.contains(i)) {
						if (cells == null) {
							cells = "" + i;
						} else {
							cells += "," + i;
						}
						c.add(i);
						found = true;
						break;
					}
				}
			}
			if (!found) {
				System.out.println("Password has too many repeating characters");
			}
		}
	}

	public String getLetters() {
		return scrambled;
	}

	/**
	 * A null argument keeps the current value. redraw plus update paints at once, so polys is
	 * filled before the highlight loop reads it.
	 */
	public void setLetters(String letters, String cells) {
		if (letters != null) {
			this.scrambled = letters;
		}
		if (cells != null) {
			this.cells = cells;
		}
		redraw();
		update();
		// highlight selected letters
		if (this.cells == null) {
			return;
		}
		String[] ss = this.cells.split(",");
		for (String s : ss) {
			int idx = 0;
			try {
				idx = Integer.parseInt(s);
			} catch (NumberFormatException e1) {
			}
			GC gc = new GC(this);
			gc.setBackground(gc.getDevice().getSystemColor(SWT.COLOR_YELLOW));
			Polygon pg = polys.get(idx);
			int[] points = new int[pg.npoints * 2];
			int pointIndex = 0;
			for (int pt = 0; pt < pg.npoints; pt++) {
				points[pointIndex++] = pg.xpoints[pt] - innerHex[pt].x;
				points[pointIndex++] = pg.ypoints[pt] - innerHex[pt].y;
			}
			gc.fillPolygon(points);
			gc.setForeground(gc.getDevice().getSystemColor(SWT.COLOR_BLUE));
			gc.setFont(font);
			gc.drawText(scrambled.substring(idx, (idx + 1)), pg.xpoints[3] - 3, pg.ypoints[3] + 11);
			gc.dispose();
		}
	}

	public String getCells() {
		return cells;
	}

	/**
	 * Resetting lastPoly lets the next touch on any cell count, including the one chosen last.
	 */
	public void clearIt() {
		scrambled = getScrambled();
		cells = null;
		lastPoly = null;
		redraw();
		update();
	}
}
