/*
 * Shows a scene's shapes in two tabs, a tree and a flat table. Each tab is driven by a model
 * passed in, which also renders its cells and is told which component shows it. The Select All and
 * Invert buttons change the selection on the MOScene and repaint both views, so both tabs show the
 * same selection. The dialog is modal; OK sets m_bOK before closing, and the caller reads it after
 * the dialog returns.
 */
package com.syrofen.imo;

import com.syrofen.imo.core.IMOTableModel;
import com.syrofen.imo.core.IMOTreeModel;
import com.syrofen.imo.core.MONode;
import com.syrofen.imo.core.MOScene;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.tree.TreeSelectionModel;

//===========================================================================
// A dialog box to allow the user to choose multiple shapes from
// a heirarchy or a list.
//===========================================================================

public class AddShapesDialog extends JDialog implements ActionListener {
	/**
	 * Stays false on Cancel or when the window is closed; only the OK button sets it.
	 */
	public boolean m_bOK = false;

	private JButton jButtonOK = new JButton();
	private JButton jButtonCancel = new JButton();
	private JTabbedPane jTabbedPane1 = new JTabbedPane();
	private JScrollPane jScrollPane1 = new JScrollPane();
	private JTree jTree1 = new JTree();
	private JScrollPane jScrollPane2 = new JScrollPane();
	private JTable jTable1 = new JTable();
	private JButton jButtonAll = new JButton();
	private JButton jButtonInvert = new JButton();

	private MOScene mosc;
	private IMOTreeModel treeModel;
    private IMOTableModel tableModel;

	public AddShapesDialog(Frame owner, MOScene mosc, 
							IMOTreeModel treeModel, IMOTableModel tableModel)
	{
		// The dialog is modal, so showing it blocks the caller until dispose.
		super(owner, true);
		try {
			jbInit();
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		// Centering uses the size set in jbInit, so jbInit has to run before this.
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension frameSize = getSize();
		setLocation((screenSize.width - frameSize.width)/2, (screenSize.height-frameSize.height)/2);
		
		jTree1.setModel(treeModel);		// Connect the tree model
		jTree1.setCellRenderer(treeModel);
		treeModel.setMOTreeContainer(jTree1);
		
		jTable1.setModel(tableModel);	// Connect the table model
		jTable1.setDefaultRenderer(MONode.class, tableModel);
		tableModel.setMOTableContainer(jTable1);
		
		this.mosc = mosc;
		this.treeModel = treeModel;
		this.tableModel = tableModel;
	}

	//-----------------------------------------------------------------------
	// Listener
	//-----------------------------------------------------------------------
	public void actionPerformed(ActionEvent e)
	{
		// OK and Cancel are matched by action command, which for these buttons is their text
		// because none is set explicitly; the icon buttons are matched by source.
		if(e.getActionCommand().equals("OK")) {
            m_bOK = true;
            dispose();
		}
        else if(e.getActionCommand().equals("Cancel")) {
            dispose();
		}
		else if(e.getSource()==jButtonAll) {
			// The selection is changed on the scene rather than on the Swing components, so both
			// views are repainted to show it.
			mosc.selectAll(true); 
			jTree1.repaint();
			jTable1.repaint();
		}
		else if(e.getSource()==jButtonInvert) {
			mosc.invertSelection();
			jTree1.repaint();
			jTable1.repaint();
		}
		else {
			System.out.println("<"+e.getActionCommand()+">");
		}
	}

	private void jbInit() throws Exception
	{
		setTitle("Add Shapes");
		// Uses a null layout with fixed bounds; because the size is fixed too, resizing is turned
		// off.
		setSize(new Dimension(294, 406));
		setResizable(false);
		getContentPane().setLayout(null);
		jButtonOK.setText("OK");
		jButtonOK.setBounds(new Rectangle(65, 345, 75, 25));
		jButtonOK.addActionListener(this);
		jButtonCancel.setText("Cancel");
		jButtonCancel.setBounds(new Rectangle(145, 345, 75, 25));
		jButtonCancel.addActionListener(this);
		jTabbedPane1.setBounds(new Rectangle(5, 20, 275, 320));
		{
			jScrollPane1.getViewport().add(jTree1, null);
			jTabbedPane1.addTab("Scene Tree", jScrollPane1);
			jScrollPane2.getViewport().add(jTable1, null);
			jTabbedPane1.addTab("Scene List", jScrollPane2);
		}
		jTable1.setGridColor(Color.WHITE);
		jButtonAll.setBounds(new Rectangle(215, 5, 30, 30));
		jButtonAll.setToolTipText("Select All");
		
		// The icons are loaded as resources located next to the IMOFrame class.
		jButtonAll.setIcon(new ImageIcon(IMOFrame.class.getResource("selectall.GIF")));
		jButtonAll.addActionListener(this);
		jButtonInvert.setBounds(new Rectangle(250, 5, 30, 30));
		jButtonInvert.setToolTipText("Invert Selection");
		
		jButtonInvert.setIcon(new ImageIcon(IMOFrame.class.getResource("invertselection.GIF")));
		jButtonInvert.addActionListener(this);
		jTree1.setRootVisible(false);
		jTree1.setShowsRootHandles(true);
		jTree1.setRowHeight(20);
		// Only one tree row at a time can be selected through Swing itself.
		jTree1.getSelectionModel().setSelectionMode
		(TreeSelectionModel.SINGLE_TREE_SELECTION);
		getContentPane().add(jButtonInvert, null);
		getContentPane().add(jButtonAll, null);
		getContentPane().add(jTabbedPane1, null);
		getContentPane().add(jButtonCancel, null);
		getContentPane().add(jButtonOK, null);
	}
}
