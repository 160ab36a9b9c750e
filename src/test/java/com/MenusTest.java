/*
 * Checks the tree's context menu on groups: collapsing and expanding, refusing a name already in
 * use, and deleting a group that holds an account, confirmed by clicking Yes.
 */
package com;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.junit.jupiter.api.Test;

public class MenusTest extends UiTest {

	@Test
	public void groupsAreAddedExpandedAndDeletedWithTheirAccounts() {
		VaultLocker vl = start(new File(home.toFile(), "dbs"), "groups", "secret-pass-1", true);
		addGroup(vl, "Work");
		addAccount(vl, "Work", "mail");
		select(item(tree(vl).getMenu(), "Collapse All"));
		assertFalse(group(vl, "Work").getExpanded());
		select(item(tree(vl).getMenu(), "Expand All"));
		assertTrue(group(vl, "Work").getExpanded());
		// A name in use is refused, and the dialog stays open.
		boolean[] open = new boolean[1];
		treeMenu(vl, "Add Group", "Add a New Group", s -> {
			find(s, org.eclipse.swt.widgets.Text.class).get(0).setText("Work");
			// Enter answers the message box that the duplicate name brings up.
			pressEnter();
			click(button(s, "Create"));
			open[0] = !s.isDisposed();
			s.close();
		});
		assertTrue(open[0]);
		assertEquals(2, tree(vl).getItemCount());

		pick(vl, group(vl, "Work"));
		// Queued before Delete, because its confirmation box blocks until answered.
		clickYes();
		select(item(tree(vl).getMenu(), "Delete"));
		assertEquals(1, tree(vl).getItemCount());
		assertEquals("General", tree(vl).getItem(0).getText(0));
	}
}
