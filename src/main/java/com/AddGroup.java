/*
 * Asks for a new group name and returns it from open(Display) once it is accepted, or null if the
 * window is cancelled or closed. Pressing Enter in the field and clicking Create run the same
 * parameterised lookup of the name in the groups table. A found row or a database error shows a
 * message and keeps the window open. Only when the lookup finds nothing is name set and the shell
 * closed. The caller receives only the name, and this class inserts nothing.
 */
package com;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

public class AddGroup extends Shell {

	private Text groupName;
	private VlGlobal vg = VlGlobal.getInstance();
	/**
	 * Stays null unless a name passes the lookup, which is how the caller tells acceptance from
	 * Cancel.
	 */
	private String name = null;
	
	public AddGroup(Display display) {
		// APPLICATION_MODAL blocks input to the application's other windows while this one is
		// open.
		super(display, SWT.SHELL_TRIM | SWT.APPLICATION_MODAL);
		setImage(SWTResourceManager.getImage(AddGroup.class, "/images/vl.png"));
		createContents();
	}

	public String open(Display display) {
		this.open();
		while (!isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return name;
	}

	/**
	 * Create contents of the shell.
	 */
	protected void createContents() {
		setText("Add a New Group");
		setSize(280, 101);
		// Two columns: the label and text field on the first row, and Create and Cancel on the
		// second.
		setLayout(new GridLayout(2, false));

		Label lblGroupName = new Label(this, SWT.NONE);
		lblGroupName.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblGroupName.setText("Group Name:");

		groupName = new Text(this, SWT.BORDER);
		groupName.addKeyListener(new KeyAdapter()
		{
			@Override
			public void keyPressed(KeyEvent e) {
				// Enter runs the same duplicate check as the Create button.
				if (e.keyCode == SWT.CR)
				{
					// Make sure the group name doesn't exist in the database yet.
					try {
						PreparedStatement st = vg.conn.prepareStatement("select * from groups where gname = ?");
						st.setString(1, groupName.getText());

						ResultSet r = st.executeQuery();
						if (r.next())
						{
							MessageBox mb = new MessageBox(getShell(),SWT.ICON_ERROR|SWT.OK);
							mb.setText("User Error");
							mb.setMessage("That group name is already in use.");
							mb.open();
							st.close();
							r.close();
							return;
						}
						st.close();
						r.close();
					} catch (SQLException e1) {
						e1.printStackTrace();
						MessageBox mb = new MessageBox(getShell(),SWT.ICON_ERROR|SWT.OK);
						mb.setText("Database Error");
						mb.setMessage(e1.getMessage());
						mb.open();
						return;
					}
					
					// Set only after the lookup found no row; close() disposes the shell, which
					// ends the loop in open.
					name = groupName.getText();
					close();
					return;
				}
			}
		});
		groupName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		Button btnCreate = new Button(this, SWT.NONE);
		btnCreate.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				// Make sure the group name doesn't exist in the database yet.
				try {
					PreparedStatement st = vg.conn.prepareStatement("select * from groups where gname = ?");
					st.setString(1, groupName.getText());

					ResultSet r = st.executeQuery();
					if (r.next())
					{
						MessageBox mb = new MessageBox(getShell(),SWT.ICON_ERROR|SWT.OK);
						mb.setText("User Error");
						mb.setMessage("That group name is already in use.");
						mb.open();
						st.close();
						r.close();
						return;
					}
					st.close();
					r.close();
				} catch (SQLException e1) {
					e1.printStackTrace();
					MessageBox mb = new MessageBox(getShell(),SWT.ICON_ERROR|SWT.OK);
					mb.setText("Database Error");
					mb.setMessage(e1.getMessage());
					mb.open();
					return;
				}
				
				// Mirrors the Enter path, so a change to the acceptance rule must be made in both
				// handlers.
				name = groupName.getText();
				close();
			}
		});
		btnCreate.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		btnCreate.setText("Create");

		Button btnClose = new Button(this, SWT.NONE);
		btnClose.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				close();
			}
		});
		GridData gd_btnClose = new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1);
		// Cancel is given a fixed 71-pixel width hint and right-aligned in its column.
		gd_btnClose.widthHint = 71;
		btnClose.setLayoutData(gd_btnClose);
		btnClose.setText("Cancel");
	}

	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}
}
