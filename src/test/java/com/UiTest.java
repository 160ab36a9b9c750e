package com;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;

/**
 * Drives the program's windows as a user would: each test class runs in its own JVM, with
 * user.home and its databases in a temporary folder.
 */
abstract class UiTest {

	@TempDir
	static Path home;

	static Display display;

	@BeforeAll
	static void setUpHome() {
		// Set before any test starts the program, so its settings and databases stay in the
		// temporary folder.
		System.setProperty("user.home", home.toString());
		display = Display.getDefault();
	}

	@AfterEach
	void closeWindows() {
		// Closing every window keeps a later on() from finding one left open by an earlier test.
		for (Shell s : display.getShells())
			s.close();
	}

	@SuppressWarnings("unchecked")
	static <T extends Control> List<T> find(Composite c, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Control child : c.getChildren()) {
			if (type.isInstance(child))
				found.add((T) child);
			if (child instanceof Composite)
				found.addAll(find((Composite) child, type));
		}
		return found;
	}

	static Button button(Composite c, String text) {
		for (Button b : find(c, Button.class))
			if (text.equals(b.getText()))
				return b;
		throw new AssertionError("no button " + text);
	}

	static void click(Control c) {
		// Only MouseUp listeners run; no Selection event is sent.
		c.notifyListeners(SWT.MouseUp, new Event());
	}

	/**
	 * The first item whose text matches exactly is taken; a middle step without a submenu fails on
	 * a null menu.
	 */
	static MenuItem item(Menu menu, String... path) {
		for (MenuItem mi : menu.getItems())
			if (mi.getText().equals(path[0]))
				return path.length == 1 ? mi
						: item(mi.getMenu(), java.util.Arrays.copyOfRange(path, 1, path.length));
		throw new AssertionError("no menu item " + path[0]);
	}

	static void select(MenuItem mi) {
		mi.notifyListeners(SWT.Selection, new Event());
	}

	/** Runs action on the window of that title once it is open; polls, so it also runs inside a dialog's loop. */
	static void on(String title, Consumer<Shell> action) {
		display.timerExec(100, () -> {
			for (Shell s : display.getShells())
				if (!s.isDisposed() && s.isVisible() && title.equals(s.getText())) {
					action.accept(s);
					return;
				}
			// No visible match yet, so check again in 100 ms; this never gives up.
			on(title, action);
		});
	}

	/** Answers the next message box with Enter: OK, or No where it asks. */
	static void pressEnter() {
		display.timerExec(700, () -> {
			for (int type : new int[] { SWT.KeyDown, SWT.KeyUp }) {
				Event e = new Event();
				e.type = type;
				e.keyCode = SWT.CR;
				e.character = '\r';
				// Posted as real key events, so the box sees them only once it has focus after the
				// delay.
				display.post(e);
			}
		});
	}

	/** Answers the next message box with a click on its right-hand button, Yes; the newest window is the box. */
	static void clickYes() {
		// A separate thread, since the box blocks the UI thread; needs xdotool and an X display.
		new Thread(() -> {
			try {
				Thread.sleep(700);
				long box = 0;
				int width = 0, height = 0;
				for (String w : run("xdotool", "search", "--onlyvisible", "--name", ".*").trim().split("\\s+")) {
					String[] g = run("xdotool", "getwindowgeometry", "--shell", w).split("\\s+");
					// Fields 3 and 4 are the WIDTH= and HEIGHT= lines, and the substrings drop
					// those prefixes.
					int wd = Integer.parseInt(g[3].substring(6)), ht = Integer.parseInt(g[4].substring(7));
					// The highest window id larger than 1x1 is taken to be the newest window.
					if (wd > 1 && ht > 1 && Long.parseLong(w) > box) {
						box = Long.parseLong(w);
						width = wd;
						height = ht;
					}
				}
				// For a 400x150 box this clicks at 300,134.
				run("xdotool", "mousemove", "--window", String.valueOf(box), String.valueOf(width * 3 / 4),
						String.valueOf(height - 16), "click", "1");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}).start();
	}

	static String run(String... command) throws Exception {
		Process p = new ProcessBuilder(command).start();
		// Output is read before waitFor, so a full pipe cannot stall the process.
		String out = new String(p.getInputStream().readAllBytes());
		p.waitFor();
		return out;
	}

	static void fillLogin(Shell ls, File dir, String name, String passwd, boolean create) {
		List<Text> texts = find(ls, Text.class);
		texts.get(0).setText(passwd);
		if (create) {
			button(ls, "Create new database").setSelection(true);
			texts.get(1).setText(passwd);
		}
		List<Combo> combos = find(ls, Combo.class);
		combos.get(0).setText(name);
		if (dir != null) {
			combos.get(1).add(dir.getAbsolutePath());
			combos.get(1).setText(dir.getAbsolutePath());
		}
		click(button(ls, "Login"));
	}

	/** Starts the program as main does, through its login screen, and opens its window. */
	static VaultLocker start(File dir, String name, String passwd, boolean create) {
		// Queued before open, which runs the login screen's loop.
		on("Login Screen", ls -> fillLogin(ls, dir, name, passwd, create));
		VaultLocker vl = new VaultLocker(display);
		vl.open();
		flush();
		return vl;
	}

	static void flush() {
		while (display.readAndDispatch())
			;
	}

	static Tree tree(VaultLocker vl) {
		return find(vl, Tree.class).get(0);
	}

	static TreeItem group(VaultLocker vl, String name) {
		for (TreeItem ti : tree(vl).getItems())
			if (ti.getText(0).equals(name))
				return ti;
		throw new AssertionError("no group " + name);
	}

	/** Selects a tree item with the mouse. */
	static void pick(VaultLocker vl, TreeItem ti) {
		tree(vl).setSelection(ti);
		// setSelection alone fires no event, so the click lets the program see the choice.
		click(tree(vl));
	}

	static void treeMenu(VaultLocker vl, String text, String dialog, Consumer<Shell> action) {
		on(dialog, action);
		select(item(tree(vl).getMenu(), text));
	}

	static void addGroup(VaultLocker vl, String name) {
		treeMenu(vl, "Add Group", "Add a New Group", s -> {
			find(s, Text.class).get(0).setText(name);
			click(button(s, "Create"));
		});
	}

	/** Add Account on the group, with the files attached as the dialog's Add button does. */
	static void addAccount(VaultLocker vl, String group, String name, String... files) {
		pick(vl, group(vl, group));
		treeMenu(vl, "Add Account", "Add an Account", s -> {
			List<Text> texts = find(s, Text.class);
			texts.get(0).setText(name);
			texts.get(1).setText("www." + name + ".com");
			for (String f : files)
				attach(s, f);
			click(button(s, "Save"));
		});
	}

	/** What the attachment Add button does once its file dialog has given a path. */
	@SuppressWarnings("unchecked")
	static void attach(Shell dialog, String path) {
		try {
			Table table = find(dialog, Table.class).get(0);
			TableItem ti = new TableItem(table, SWT.NONE);
			ti.setText(0, path);
			Button b = new Button(table, SWT.CHECK);
			Field buts = dialog.getClass().getDeclaredField("buts");
			buts.setAccessible(true);
			((List<Button>) buts.get(dialog)).add(b);
			new TableEditor(table).setEditor(b, ti, 1);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** A program start anew: the shared state is made again from the settings file. */
	static void restart() throws ReflectiveOperationException {
		Field f = VlGlobal.class.getDeclaredField("instance");
		f.setAccessible(true);
		f.set(null, null);
	}
}
