/*
 * Builds the main window of a 3D scene editor and routes every menu, toolbar, mouse and drop
 * action to methods that work on one shared MOScene. The left side of a split pane shows the scene
 * as a tree, as a list and as a tool selector, and the right side shows a View. After each load,
 * the table model, tree model and view are bound to that scene again, and the view flags are
 * reapplied. The constructor stores the instance in a static field, so other classes reach the
 * frame, the scene and the shared UndoManager through static methods; these need the frame to
 * exist first. Edits returned by merge and delete are registered with the UndoManager, and
 * updateUndo then refreshes the undo and redo controls. The frame also serves as ProgressClient:
 * geometry tools report progress through notify and stop when m_needToStop is set.
 */
package com.syrofen.imo;

import com.syrofen.imo.core.IMOTableModel;
import com.syrofen.imo.core.IMOTreeModel;
import com.syrofen.imo.core.IMO_Tool;
import com.syrofen.imo.core.MONode;
import com.syrofen.imo.core.MOScene;
import com.syrofen.imo.core.View;
import com.syrofen.imo.io.VRMLFileReader;
import com.syrofen.imo.io.VRMLFileWriter;
import com.syrofen.imo.tools.Tool_FramePartStringer;
import com.syrofen.imo.tools.Tool_FrameStringer;
import com.syrofen.imo.tools.Tool_Healer;
import com.syrofen.imo.tools.Tool_Merger;
import com.syrofen.imo.tools.Tool_Optimizer;
import com.syrofen.imo.tools.Tool_PlanarStringer;
import com.syrofen.imo.tools.Tool_Preprocess;
import com.syrofen.imo.tools.Tool_Splitter;
import com.syrofen.imo.tools.Tool_Stringer;
import com.syrofen.imo.visual.Material;
import com.syrofen.stdio.utils.VRMLFileFilter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragSource;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.tree.TreeSelectionModel;
import javax.swing.undo.UndoManager;
import javax.swing.undo.UndoableEdit;

/**
 * The IMOFrame.java contains basic IMO functionality and hosts other IMO components.
*/
public class IMOFrame extends JFrame
	implements ProgressClient {	
	//Pictures for buttons and menu items
	private ImageIcon imageSave						= new ImageIcon(IMOFrame.class.getResource("savefile.gif"));
	/**
	 * These icons are loaded as class resources beside IMOFrame when each frame is constructed,
	 * and the buttons and menu items below share them.
	 */
	private ImageIcon imageOpen						= new ImageIcon(IMOFrame.class.getResource("openfile.gif"));
	private ImageIcon imageHeadlight				= new ImageIcon(IMOFrame.class.getResource("headlight.GIF"));
	private ImageIcon imageSelectedOnly				= new ImageIcon(IMOFrame.class.getResource("selectedonly.GIF"));
	private ImageIcon imageHighlightSelection		= new ImageIcon(IMOFrame.class.getResource("headligthselection.GIF"));
	private ImageIcon imageSolid					= new ImageIcon(IMOFrame.class.getResource("solid.gif"));
	private ImageIcon imageWireframe				= new ImageIcon(IMOFrame.class.getResource("wireframe.gif"));
	private ImageIcon imageSelectAll				= new ImageIcon(IMOFrame.class.getResource("selectall.GIF"));
	private ImageIcon imageInvertSelection			= new ImageIcon(IMOFrame.class.getResource("invertselection.GIF"));
	private ImageIcon imageStartTool				= new ImageIcon(IMOFrame.class.getResource("startButton.gif"));
	private ImageIcon imageUndo						= new ImageIcon(IMOFrame.class.getResource("undo.GIF"));
	private ImageIcon imageRedo						= new ImageIcon(IMOFrame.class.getResource("redo.GIF"));
	private ImageIcon imageDelete					= new ImageIcon(IMOFrame.class.getResource("delete.GIF"));
	private ImageIcon imageToIFS					= new ImageIcon(IMOFrame.class.getResource("toIFS.gif"));
	private ImageIcon imagePartSelect				= new ImageIcon(IMOFrame.class.getResource("partselect.gif"));
	private ImageIcon imageAllSelect				= new ImageIcon(IMOFrame.class.getResource("allselect.gif"));
	private ImageIcon imageCreaseAngle				= new ImageIcon(IMOFrame.class.getResource("creaseAngle.gif"));
	private ImageIcon imageEditMaterial				= new ImageIcon(IMOFrame.class.getResource("editmaterial.gif"));
	private ImageIcon imageHide						= new ImageIcon(IMOFrame.class.getResource("hide.GIF"));
	private ImageIcon imageShow						= new ImageIcon(IMOFrame.class.getResource("show.gif"));
	private ImageIcon imageFitScene					= new ImageIcon(IMOFrame.class.getResource("fitscene.gif"));
	private ImageIcon imageFitSelection				= new ImageIcon(IMOFrame.class.getResource("fitselection.gif"));
	private ImageIcon imageViewLeft					= new ImageIcon(IMOFrame.class.getResource("viewleft.gif"));
	private ImageIcon imageViewRight				= new ImageIcon(IMOFrame.class.getResource("viewright.gif"));
	private ImageIcon imageViewTop					= new ImageIcon(IMOFrame.class.getResource("viewtop.gif"));
	private ImageIcon imageViewBottom				= new ImageIcon(IMOFrame.class.getResource("viewbottom.gif"));
	private ImageIcon imageViewFront				= new ImageIcon(IMOFrame.class.getResource("viewfront.gif"));
	private ImageIcon imageViewBack					= new ImageIcon(IMOFrame.class.getResource("viewback.gif"));
	private ImageIcon imageDeleteNode				= new ImageIcon(IMOFrame.class.getResource("deleteNode.gif"));
	private ImageIcon imageShowBB					= new ImageIcon(IMOFrame.class.getResource("showBB.gif"));
	private ImageIcon frameImage					= new ImageIcon(IMOFrame.class.getResource("imo3.gif"));
	
	//Buttons on toolbar
	private JButton buttonSave					= new JButton();
	/**
	 * Plain buttons run one action per click. The JToggleButtons below instead show an on/off
	 * state that the set* methods keep equal to the status fields and to the matching menu check
	 * items.
	 */
	private JButton buttonOpen					= new JButton();
	private JButton buttonUndo					= new JButton();
	private JButton buttonRedo					= new JButton();
	private JToggleButton buttonHeadlight			= new JToggleButton();
	private JToggleButton buttonSelectedOnly		= new JToggleButton();
	private JToggleButton buttonHighlightSelection	= new JToggleButton();
	private JToggleButton buttonSolid				= new JToggleButton();
	private JToggleButton buttonWireframe			= new JToggleButton();
	private JToggleButton buttonPartSelect			= new JToggleButton();
	private JToggleButton buttonAllSelect			= new JToggleButton();
	private JButton buttonSelectAll				= new JButton();
	private JButton buttonInvertSelection			= new JButton();
	private JButton buttonHide						= new JButton();
	private JButton buttonShow						= new JButton();
	private JButton buttonStartTool				= new JButton();
	private JButton buttonCreaseAngle				= new JButton();
	private JButton buttonEditMaterial			= new JButton();
	private JButton buttonFitScene				= new JButton();
	private JButton buttonFitSelection			= new JButton();
	private JButton buttonViewLeft				= new JButton();
	private JButton buttonViewRight				= new JButton();
	private JButton buttonViewTop				= new JButton();
	private JButton buttonViewBottom				= new JButton();
	private JButton buttonViewFront				= new JButton();
	private JButton buttonViewBack				= new JButton();
	private JButton buttonDeleteNode			= new JButton();
	/**
	 * activate(false) gives the progress bar this colour again when a tool run ends.
	 */
	private Color	m_backColor;
	
	//Toolbars
	private JToolBar toolBar					= new JToolBar();
	private JToolBar viewtoolBar				= new JToolBar();
	private JToolBar navitoolBar				= new JToolBar();
	
	//Statusbar 
	private JLabel statusBarText					= new JLabel();
	private JProgressBar progressBar				= new JProgressBar();
	private JPanel statusPanel					= new JPanel();
	
	//Status variables	
	private boolean m_solidView				= true;
	/**
	 * Starts true. jbInit calls setHeadLight(false), which applies the value without flipping it,
	 * so the window opens with the headlight on.
	 */
	private boolean m_headlight				= true;
	private boolean m_selectedOnly			= false;
	/**
	 * Starts true, but the startup call setHighlightSelection(false) only applies it. Loads copy
	 * this value into the scene, and editMaterial turns highlighting off on the scene for as long
	 * as its dialog is shown.
	 */
	private boolean m_highlightSelection	= true;
	private boolean cont					= true;
	
	//SceneContainer
	private MOScene m_vrmlScene			= new MOScene();

	// Tree elements
	private JTree	    m_vrmlTree		= new JTree();
	/**
	 * The tree model also serves as the tree's cell renderer, cell editor, drop-target listener
	 * and drag-gesture listener. All tree behaviour therefore goes through this one object.
	 */
	private IMOTreeModel    m_vrmlTreeModel		= new IMOTreeModel();
	private JTable	    m_vrmlTable        = new JTable();
	/**
	 * Like the tree model, this table model also serves as the renderer and editor for MONode
	 * cells in the list tab.
	 */
	private IMOTableModel   m_vrmlTableModel	= new IMOTableModel();
	/**
	 * A vertical separator created with the other fields.
	 */
	private JSeparator	    m_separator		= new JSeparator(JSeparator.VERTICAL);
	
	//Menu
	private JMenuBar menuBar							= new JMenuBar();
	private JMenu menuFile								= new JMenu();
	private JMenuItem menuFileOpen						= new JMenuItem();
	private JMenuItem menuFileSave						= new JMenuItem();
	private JMenuItem menuFileSaveAs					= new JMenuItem();
	private JMenuItem menuFileSaveSelection				= new JMenuItem();
	private JMenuItem menuFileAdd						= new JMenuItem();
	private JMenu menuEdit								= new JMenu();
	private JMenuItem menuEditUndo						= new JMenuItem();
	private JMenuItem menuEditRedo						= new JMenuItem();
	private JMenuItem menuEditSelectAll					= new JMenuItem();
	private JMenuItem menuEditInvertSel					= new JMenuItem();
	private JMenuItem menuEditDeleteSel					= new JMenuItem();
	private JMenu menuView						= new JMenu();
	private JCheckBoxMenuItem menuViewHeadlight			= new JCheckBoxMenuItem();
	private JCheckBoxMenuItem menuViewShowOnlySel					= new JCheckBoxMenuItem();
	private JCheckBoxMenuItem menuViewHeadlightSel					= new JCheckBoxMenuItem();
	private JMenu menuViewModelView						= new JMenu();
	private JCheckBoxMenuItem menuViewModelSolid			= new JCheckBoxMenuItem();
	private JCheckBoxMenuItem menuViewModelWireframe	= new JCheckBoxMenuItem();
	private JCheckBoxMenuItem menuViewUnvisible					= new JCheckBoxMenuItem();
	private JCheckBoxMenuItem menuViewShowBB					= new JCheckBoxMenuItem();
	private JMenu menuAction							= new JMenu();
	private JMenuItem menuActionRun						= new JMenuItem();
	private JMenuItem menuActionToIFS					= new JMenuItem();
	private JMenuItem menuActionCreaseAngle				= new JMenuItem();
	private JMenuItem menuActionEditMaterial			= new JMenuItem();
	private JMenuItem menuActionMergeAll				= new JMenuItem();
	private JMenu menuHelp								= new JMenu();
	private JMenuItem menuHelpAbout						= new JMenuItem();
	private JMenuItem menuFileExit						= new JMenuItem();
	
	//Border layout
	private BorderLayout layoutMain				= new BorderLayout();
	
	//Split plane
	private JSplitPane mainPlane					= new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);

	//Tabbed plane
	private JTabbedPane toolsPlane				= new JTabbedPane();
	
	//View
	private View publicView							= new View();

	/**
	 * Left-aligned by jbInit, so the three toolbars sit side by side from the left edge of the top
	 * panel.
	 */
	private FlowLayout flowLayout1				= new FlowLayout();
	
	//Scroll plane
	private JScrollPane TreeScrollPane			= new JScrollPane(m_vrmlTree);
	/**
	 * The list tab's scroll pane wraps the table in the same way the tree tab wraps the tree.
	 */
	private JScrollPane ListScrollPane			= new JScrollPane(m_vrmlTable);
	
	/**
	 * Runs once when the class loads, before any menu exists.
	 */
	static
	{
		// All popup menus become heavyweight windows. Without this, they could be drawn behind
		// heavyweight AWT components in the frame.
		JPopupMenu.setDefaultLightWeightPopupEnabled(false);
	}
	
	
	/**
	 * External undo manager.
	 */
	private static final UndoManager m_undoManager = new UndoManager();
	
	/**
	 * Static and created when the class loads, so every frame and every class that reaches it
	 * through this method shares one undo history. Opening a file discards that history.
	 */
	public static final UndoManager getUndoManager()
	{
		return m_undoManager;
	}
	
	/**
	 * Returns Frame implementation.
	 * @return Frame implementation.
	 */
	public static final IMOFrame get()
	{
		// Null until the first IMOFrame constructor runs. The static helpers below call methods on
		// the result without a check, so they fail if called earlier.
		return ME;
	}
	/**
	 * Set to the most recently constructed frame.
	 */
	private static IMOFrame ME=null;
		
	/**
	 * In this variables are our algos stored
	 */
	private IMO_Tool[] m_geometryTools = {
						new Tool_Optimizer(), 
						new Tool_Merger(),
						new Tool_Healer(),
						new Tool_Stringer(),
						new Tool_PlanarStringer(),
						new Tool_FramePartStringer(),
						new Tool_FrameStringer(),
						new Tool_Splitter(),
						new Tool_Preprocess()
						};
	
	private String m_toolNames[]=null;
	/**
	 * Built in jbInit from m_geometryTools. Its selected index is used directly as an array index
	 * in runSelectedTool, so the list and the array must keep the same order.
	 */
	private JList m_ToolSelector				= null;
	
	/**
	 * Save writes to this path and the title shows it. The value is null before any load and is
	 * set to null while a new load is in progress.
	 */
	private String m_lastFileName			= null;		//Name of last opened file
	/**
	 * Set only when an Add Shapes dialog is confirmed. It becomes the initial file of the next Add
	 * Shapes file dialog.
	 */
	private String m_lastAddFileName		= null;
	private String m_lastSelectionFileName	= null;
	

	
	/**
	 * Flipped by the no-argument setVisible below. Other classes read it through getVisibleMenu.
	 */
	public boolean  m_openVisible=true;
    /**
     * Returns true when no frame has been built yet, matching the field's initial value.
     */
    static public boolean  getVisibleMenu()
    {
        if(get()!=null) return get().m_openVisible;
        return true;
    }

	/**
	 * Flipped from the View menu by setShowBBox. Other classes read it through getShowBBMenu.
	 */
	public boolean m_showbbOnSelect=true;
    /**
     * Returns true when no frame exists, matching the field's initial value.
     */
    static public boolean  getShowBBMenu()
    {
        if(get()!=null) return get().m_showbbOnSelect;
        return true;
    }

    /**
     * Any exception thrown while the window is built is only printed, so the frame can be shown
     * only partly set up.
     */
    public IMOFrame() {
		super();	
		try {	
			// ME is set before jbInit, so code in it that reaches the frame through get() finds
			// this instance.
			ME=this;
			jbInit();
		}
		catch(Exception e) {
			e.printStackTrace();
		}

	}
	/**
	 * Inizialisation of the surface mainplane, mainwindow, toalbar, menubar, statusbar etc
	 *
	 */
	private void jbInit()
		throws Exception {
		// Builds the whole window in order: menu items and their listeners, toolbar buttons, the
		// menus and toolbars themselves, the tabs and tool list, the status bar, the first view
		// state, the models, drag and drop, and finally the layout and the window listeners.
		setJMenuBar( menuBar );
		getContentPane().setLayout( layoutMain );
		setSize(new Dimension( 400, 300) );
		setTitle("Virtual Model Optimizer");
		setIconImage( frameImage.getImage() );
		
		menuFile.setText( "File" );
		menuFileOpen.setText( "Open..." );
		menuFileOpen.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				openVRML();
			}
		} );
		menuFileSave.setText( "Save" );
		menuFileSave.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				saveVRML();
			}
		} );
		menuFileSaveAs.setText( "Save As..." );
		menuFileSaveAs.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				saveAsVRML();
			}
		} );
		menuFileSaveSelection.setText( "Save Selection...");	
		menuFileSaveSelection.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				saveSelection();
			}
		} );
		menuFileAdd.setText( "Add Shapes...");
		menuFileAdd.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				addShapes();
			}
		} );
		menuFileExit.setText( "Exit" );
		menuFileExit.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				fileExit_ActionPerformed( ae );
			}
		} );
		
		menuView.setText( "View" );
		menuViewHeadlight.setText( "Headlight" );
		menuViewHeadlight.setIcon( imageHeadlight );
		menuViewHeadlight.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				// The argument true asks setHeadLight to flip the flag. The same pattern is used
				// by the selection and highlight items.
				setHeadLight(true);
			}
		} );
		menuViewShowOnlySel.setText( "Show Only Selection" );
		menuViewShowOnlySel.setIcon( imageSelectedOnly );
		menuViewShowOnlySel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				setSelectedOnly(true);
			}
		} );
		menuViewHeadlightSel.setText( "Headlight Selection" );
		menuViewHeadlightSel.setIcon( imageHighlightSelection );
		menuViewHeadlightSel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				setHighlightSelection(true);
			}
		} );
		menuViewModelView.setText( "       Model View" );

		menuViewUnvisible.setText( "Visible on Open");
		// The icon and check mark start from m_openVisible. setVisible keeps them in step, and it
		// also changes the item text.
		menuViewUnvisible.setIcon( MONode.getMenuIcon(m_openVisible));
		menuViewUnvisible.getModel().setSelected(m_openVisible);
		menuViewUnvisible.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				setVisible();
			}
		} );


		menuViewShowBB.setText( "Show BoundBox");
		menuViewShowBB.setIcon( imageShowBB );
		// The check mark starts from m_showbbOnSelect, which setShowBBox later flips.
		menuViewShowBB.getModel().setSelected(m_showbbOnSelect);
		menuViewShowBB.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				setShowBBox();
			}
		} );


		menuViewModelSolid.setText( "Solid" );
		menuViewModelSolid.setIcon( imageSolid );
		menuViewModelSolid.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				// Solid and wireframe call the same method with opposite values, so their menu
				// items and buttons behave as one exclusive pair.
				setSolid(true);
			}
		} );
		menuViewModelWireframe.setText( "Wireframe" );
		menuViewModelWireframe.setIcon( imageWireframe );
		menuViewModelWireframe.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				setSolid(false);
			}
		} );
		menuViewModelView.add( menuViewModelSolid );
		menuViewModelView.add( menuViewModelWireframe );
		menuEdit.setText( "Edit" );
		menuEditUndo.setText( "Undo" );
		menuEditUndo.setIcon( imageUndo );
		menuEditUndo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				onUndo();
			}
		} );
		menuEditRedo.setText( "Redo" );	
		menuEditRedo.setIcon( imageRedo );
		menuEditRedo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				onRedo();
			}
		} );
		
		menuEditSelectAll.setText( "Select all" );
		menuEditSelectAll.setIcon( imageSelectAll );
		menuEditSelectAll.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				selectAll();
			}
		} );
		menuEditInvertSel.setText( "Invert selection" );
		menuEditInvertSel.setIcon( imageInvertSelection );
		menuEditInvertSel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				invertSelection();
			}
		} );
		menuEditDeleteSel.setText("Delete selection");
		menuEditDeleteSel.setIcon( imageDelete );
		menuEditDeleteSel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				deleteSelectedNode();
			}
		} );
		
		
		menuAction.setText( "Action" );
		
		menuActionRun.setText( "Run Selected Tool" );
		menuActionRun.setIcon( imageStartTool );
		menuActionRun.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				runSelectedTool();
			}
		} );
		
		menuActionToIFS.setText( "Convert To Facesets" );	
		menuActionToIFS.setIcon( imageToIFS );
			
		menuActionCreaseAngle.setText( "Crease Angle Tuner..." );	
		menuActionCreaseAngle.setIcon( imageCreaseAngle );
		menuActionCreaseAngle.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					creaseAngleTuner();
				}
		} );	
		menuActionEditMaterial.setText( "Edit Material..." );	
		menuActionEditMaterial.setIcon( imageEditMaterial );
		menuActionEditMaterial.addActionListener( new ActionListener() {
				public void actionPerformed( ActionEvent ae ) {
					editMaterial();
				}
		} );

    	menuActionMergeAll.setText( "Merge All" );	
		
    	menuActionMergeAll.addActionListener( new ActionListener() {
		    public void actionPerformed( ActionEvent ae ) {
					mergeAll();
				}
		    } );
			
		menuHelp.setText( "Help" );	
		
		menuHelpAbout.setText( "About..." );
		menuHelpAbout.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					showAboutBox();
				}
		} );

		
		
		// The left panel starts 200 pixels wide, and the divider between the panels is 2 pixels
		// thick.
		mainPlane.setDividerLocation( 200 );
		mainPlane.setDividerSize( 2 );
		
		
		buttonOpen.setToolTipText( "Open File" );
		buttonOpen.setIcon( imageOpen );
		buttonOpen.addActionListener( new ActionListener() {
				public void actionPerformed( ActionEvent ae ) {
					openVRML();
				}
		} );	
		buttonSave.setToolTipText( "Save File" );
		buttonSave.setIcon( imageSave );
		buttonSave.addActionListener(new ActionListener() {
				public void actionPerformed( ActionEvent ae ) {
					saveVRML();
				}
		} );

		buttonUndo.setToolTipText( "Undo" );
		buttonUndo.setIcon( imageUndo );
		buttonUndo.addActionListener(new ActionListener() {
				public void actionPerformed( ActionEvent ae ) {
					onUndo();
				}
		} );
		buttonRedo.setToolTipText( "Redo" );
		buttonRedo.setIcon( imageRedo );
		buttonRedo.addActionListener(new ActionListener() {
				public void actionPerformed( ActionEvent ae ) {
					onRedo();
				}
		} );
		buttonHeadlight.setToolTipText( "Headlight" );
		buttonHeadlight.setIcon( imageHeadlight );
		buttonHeadlight.addActionListener(new ActionListener() {
				public void actionPerformed( ActionEvent ae ) {
					setHeadLight(true);
				}
		} );
		buttonSelectedOnly.setToolTipText( "View Selected Only" );
		buttonSelectedOnly.setIcon( imageSelectedOnly );
		buttonSelectedOnly.addActionListener(new ActionListener() {
				public void actionPerformed( ActionEvent ae ) {
					setSelectedOnly(true);
				}
		} );
		buttonHighlightSelection.setToolTipText( "Highlight Selection" );
		buttonHighlightSelection.setIcon( imageHighlightSelection );
		buttonHighlightSelection.addActionListener(new ActionListener() {
				public void actionPerformed( ActionEvent ae ) {
					setHighlightSelection(true);
				}
		} );
		buttonSolid.setToolTipText( "Solid" );
		buttonSolid.setIcon( imageSolid );
		buttonSolid.addActionListener(new ActionListener() {
				public void actionPerformed( ActionEvent ae ) {
					setSolid(true);
				}
		} );
		buttonWireframe.setToolTipText( "Wireframe" );
		buttonWireframe.setIcon( imageWireframe );
		buttonWireframe.addActionListener(new ActionListener() {
				public void actionPerformed( ActionEvent ae ) {
					setSolid(false);
				}
		} );
		
		buttonPartSelect.setIcon( imagePartSelect );
		buttonPartSelect.addActionListener( new ActionListener() {
				public void actionPerformed( ActionEvent ae ) {
					// Mode 0 is partial selection and mode 1 is full selection. setRectSelectMode
					// also toggles these two buttons against each other.
					setRectSelectMode(0);
				}
		} );
		buttonAllSelect.setIcon( imageAllSelect );
		buttonAllSelect.addActionListener( new ActionListener() {
				public void actionPerformed( ActionEvent ae ) {
					setRectSelectMode(1);
				}
		} );
		buttonSelectAll.setToolTipText( "Select All" );
		buttonSelectAll.setIcon( imageSelectAll );
		buttonSelectAll.addActionListener( new ActionListener() {
				public void actionPerformed( ActionEvent ae ) {
					selectAll();
				}
		} );
		buttonInvertSelection.setToolTipText( "Invert Selection" );
		buttonInvertSelection.setIcon( imageInvertSelection );
		buttonInvertSelection.addActionListener( new ActionListener() {
				public void actionPerformed( ActionEvent ae ) {
					invertSelection();
				}
		} );
		buttonDeleteNode.setToolTipText( "Delete Selected Node" );
		buttonDeleteNode.setIcon( imageDeleteNode );
		buttonDeleteNode.addActionListener( new ActionListener() {
				public void actionPerformed( ActionEvent ae ) {
					deleteSelectedNode();
				}
		} );
		
		buttonHide.setToolTipText( "Hide Selection" );
		buttonHide.setIcon( imageHide );
		buttonHide.addActionListener( new ActionListener() {
				public void actionPerformed( ActionEvent ae ) {
					hideShowSelection(false);
				}
		} );

		buttonShow.setToolTipText( "Show Selection" );
		buttonShow.setIcon( imageShow );
		buttonShow.addActionListener( new ActionListener() {
				public void actionPerformed( ActionEvent ae ) {
					hideShowSelection(true);
				}
		} );

	
		buttonCreaseAngle.setToolTipText( "Crease Angle Tuner..." );
		buttonCreaseAngle.setIcon( imageCreaseAngle );
		buttonCreaseAngle.addActionListener( new ActionListener() {
				public void actionPerformed( ActionEvent ae ) {
					creaseAngleTuner();
				}
		} );
		buttonEditMaterial.setToolTipText( "Edit Material..." );
		buttonEditMaterial.setIcon( imageEditMaterial );
		buttonEditMaterial.addActionListener( new ActionListener() {
				public void actionPerformed( ActionEvent ae ) {
					editMaterial();
				}
		} );
		buttonStartTool.setToolTipText("Start Geometry Tool...");
		buttonStartTool.setIcon( imageStartTool );
		buttonStartTool.addActionListener( new ActionListener()	{
			public void actionPerformed( ActionEvent ae ) {
					runSelectedTool();
				}
		} );

		buttonFitScene.setToolTipText( "Fit Scene" );	
		buttonFitScene.setIcon( imageFitScene );
		buttonFitScene.addActionListener( new ActionListener() {
				public void actionPerformed( ActionEvent ae ) {
					// fit(false) frames the whole scene. The fit-selection button below passes
					// true to frame only the selection.
					publicView.fit( false );
				}
		} );
		buttonFitSelection.setToolTipText("Fit Scene");
		buttonFitSelection.setIcon( imageFitSelection );
		buttonFitSelection.addActionListener( new ActionListener() {
				public void actionPerformed( ActionEvent ae ) {
					publicView.fit( true );
				}
		} );
		buttonViewLeft.setToolTipText( "View From Left" );
		buttonViewLeft.setIcon( imageViewLeft );
		buttonViewLeft.addActionListener( new ActionListener() {
				public void actionPerformed( ActionEvent ae ) {
					// Each view-direction button passes a 3x3 axis matrix as nine floats. The
					// front view is the identity, the back view negates the x and z axes, and the
					// left, right, top and bottom views swap two axes with a sign change.
					publicView.setRotation( new float[] { 0.0f, 0.0f, -1.0f, 0.0f, 1.0f, 0.0f, 1.0f, 0.0f, 0.0f } );
				}
		} );
		buttonViewRight.setToolTipText( "View From Right" );
		buttonViewRight.setIcon( imageViewRight );	
		buttonViewRight.addActionListener( new ActionListener() {
				public void actionPerformed( ActionEvent ae ) {
					publicView.setRotation( new float[] { 0.0f, 0.0f, 1.0f, 0.0f, 1.0f, 0.0f, -1.0f, 0.0f, 0.0f } );
				}
		} );
		buttonViewTop.setToolTipText( "View From Top" );
		buttonViewTop.setIcon( imageViewTop );
		buttonViewTop.addActionListener( new ActionListener() {
				public void actionPerformed( ActionEvent ae ) {
					publicView.setRotation( new float[] { 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, -1.0f, 0.0f } );
				}
		} );
		buttonViewBottom.setToolTipText( "View From Bottom" );
		buttonViewBottom.setIcon( imageViewBottom );
		buttonViewBottom.addActionListener( new ActionListener() {
				public void actionPerformed( ActionEvent ae ) {
					publicView.setRotation( new float[] { 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, -1.0f, 0.0f, 1.0f, 0.0f } );
				}
		} );
		buttonViewFront.setToolTipText( "View From Front" );
		buttonViewFront.setIcon( imageViewFront );
		buttonViewFront.addActionListener( new ActionListener() {
				public void actionPerformed( ActionEvent ae ) {
					publicView.setRotation( new float[] { 1.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 1.0f } );
				}
		} );
		buttonViewBack.setToolTipText( "View From Back" );
		buttonViewBack.setIcon( imageViewBack );
		buttonViewBack.addActionListener( new ActionListener() {
				public void actionPerformed( ActionEvent ae ) {
					publicView.setRotation( new float[] { -1.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, -1.0f } );
				}
		} );
		
	
		
		menuFile.add( menuFileOpen );
		menuFile.add( menuFileSave );
		menuFile.add( menuFileSaveAs );	
		menuFile.add( menuFileSaveSelection );
		menuFile.add( new JSeparator() );
		menuFile.add( menuFileAdd );
		menuFile.add( new JSeparator() );
		menuFile.add( menuFileExit );
		
		menuEdit.add( menuEditUndo );
		menuEdit.add( menuEditRedo );
		menuEdit.add( new JSeparator() );
		menuEdit.add( menuEditSelectAll );
		menuEdit.add( menuEditInvertSel );
		menuEdit.add( menuEditDeleteSel );
		
		
		menuView.add( menuViewHeadlight );
		menuView.add( menuViewShowOnlySel );
		menuView.add( menuViewHeadlightSel );	
		menuView.add( menuViewUnvisible );
		menuView.add(menuViewShowBB );
		menuView.add( menuViewModelView );
		
		
		
		menuAction.add(menuActionRun );
		menuAction.add( new JSeparator() );
		menuAction.add( menuActionToIFS );
		menuAction.add( new JSeparator() );
		menuAction.add( menuActionCreaseAngle );
		menuAction.add( menuActionEditMaterial );
		menuAction.add( new JSeparator() );
		menuAction.add( menuActionMergeAll );

		
		menuHelp.add( menuHelpAbout );
		
		menuBar.add( menuFile );
		menuBar.add( menuEdit );
		menuBar.add( menuView );
		menuBar.add( menuAction );
		menuBar.add( menuHelp );
		
		// The file toolbar holds open, save, undo and redo. The view toolbar holds display,
		// selection, editing and tool controls, and the navigation toolbar holds fit and direction
		// buttons.
		toolBar.setSize( 400, 17 );
		toolBar.add( buttonOpen );
		toolBar.add( buttonSave );
		toolBar.addSeparator( new Dimension( 7, 22 ) );
		toolBar.add( buttonUndo );
		toolBar.add( buttonRedo );
		
		viewtoolBar.add( buttonHeadlight );
		viewtoolBar.add( buttonSelectedOnly );
		viewtoolBar.add( buttonHighlightSelection );
		viewtoolBar.addSeparator( new Dimension( 7, 22 ) );
		viewtoolBar.add( buttonSolid );
		viewtoolBar.add( buttonWireframe );
		viewtoolBar.addSeparator( new Dimension( 7, 22 ) );
		viewtoolBar.add( buttonSelectAll );
		viewtoolBar.add( buttonInvertSelection );
		viewtoolBar.addSeparator( new Dimension( 7, 22 ) );
		viewtoolBar.add( buttonPartSelect );
		viewtoolBar.add( buttonAllSelect );
		viewtoolBar.add( buttonHide );
		viewtoolBar.add( buttonShow );
		viewtoolBar.add( buttonDeleteNode );
		
		
		viewtoolBar.addSeparator( new Dimension( 7, 22 ) );
		viewtoolBar.add( buttonCreaseAngle );
		viewtoolBar.add( buttonEditMaterial );
		
		viewtoolBar.addSeparator( new Dimension( 7, 22 ) );
		viewtoolBar.add( buttonStartTool );
		
		
		navitoolBar.add( buttonFitScene );
		navitoolBar.add( buttonFitSelection );
		navitoolBar.addSeparator( new Dimension( 7, 22 ) );
		navitoolBar.add( buttonViewLeft );
		navitoolBar.add( buttonViewRight );
		navitoolBar.add( buttonViewTop );
		navitoolBar.add( buttonViewBottom );
		navitoolBar.add( buttonViewFront );
		navitoolBar.add( buttonViewBack );
		JPanel toolbarPanel = new JPanel();
		
		// The toggle buttons get the same preferred, minimum and maximum size of 29 by 27 pixels,
		// so the toolbars cannot stretch or shrink them.
		buttonHeadlight.setPreferredSize( new Dimension( 29,27 ));
		buttonSelectedOnly.setPreferredSize( new Dimension( 29,27 ));
		buttonHighlightSelection.setPreferredSize( new Dimension( 29,27 ));
		buttonWireframe.setPreferredSize( new Dimension( 29,27 ));
		buttonSolid.setPreferredSize( new Dimension( 29,27 ));
		buttonPartSelect.setPreferredSize( new Dimension( 29,27 ));
		buttonAllSelect.setPreferredSize( new Dimension( 29,27 ));
		
		buttonHeadlight.setMinimumSize( new Dimension( 29,27 ));
		buttonSelectedOnly.setMinimumSize( new Dimension( 29,27 ));
		buttonHighlightSelection.setMinimumSize( new Dimension( 29,27 ));
		buttonWireframe.setMinimumSize( new Dimension( 29,27 ));
		buttonSolid.setMinimumSize( new Dimension( 29,27 ));
		buttonPartSelect.setMinimumSize( new Dimension( 29,27 ));
		buttonAllSelect.setMinimumSize( new Dimension( 29,27 ));
		
		buttonHeadlight.setMaximumSize( new Dimension( 29,27 ));
		buttonSelectedOnly.setMaximumSize( new Dimension( 29,27 ));
		buttonHighlightSelection.setMaximumSize( new Dimension( 29,27 ));
		buttonWireframe.setMaximumSize( new Dimension( 29,27 ));
		buttonSolid.setMaximumSize( new Dimension( 29,27 ));
		buttonWireframe.setMaximumSize( new Dimension( 29,27 ));
		buttonAllSelect.setMaximumSize( new Dimension( 29,27 ));
		buttonPartSelect.setMaximumSize( new Dimension( 29,27 ));
		buttonSolid.setMaximumSize( new Dimension( 29,27 ));
		buttonStartTool.setMaximumSize( new Dimension( 29,27 ));
		
		// A fixed preferred size for the panel that holds the three toolbars at the top of the
		// content pane.
		toolbarPanel.setPreferredSize( new Dimension( 174,41 ) );
		flowLayout1.setAlignment( FlowLayout.LEFT );
		toolbarPanel.setLayout( flowLayout1 );
		toolbarPanel.add( toolBar, null );
		toolbarPanel.add( viewtoolBar, null );
		toolbarPanel.add( navitoolBar, null );
		

		// With the root hidden, its children appear as the top level of the tree. Root handles are
		// turned on further down so those children can still be expanded.
		m_vrmlTree.setRootVisible(false);
		
		TreeScrollPane.setBackground(Color.WHITE);
		ListScrollPane.setBackground(Color.WHITE);
		m_vrmlTable.setGridColor(Color.WHITE);
		
		toolsPlane.add("Scene Tree",TreeScrollPane);
		toolsPlane.add("Scene List",ListScrollPane);
		toolsPlane.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);
		ListScrollPane.setAutoscrolls(true);
		
		// The list holds the tool objects themselves, so getSelectedValue returns an IMO_Tool.
		m_ToolSelector	=	new JList(m_geometryTools);
		mainPlane.setAutoscrolls(true);
		m_ToolSelector.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
		
		m_ToolSelector.setCellRenderer(new ListCellRenderer() {
		
					// A new JLabel is built for each call, with the tool's name, icon and
					// description as its tooltip. The label is not opaque and ignores the
					// selection colours, so the selected tool differs only by a bold font.
					public Component getListCellRendererComponent(
					          JList list,
					          Object value,
					          int index,
					          boolean isSelected,
					          boolean cellHasFocus) {
				
					IMO_Tool obj = (IMO_Tool)(value);
					JLabel label = new JLabel(obj.getName());

					//attach any image requested, there should be one!!
					label.setIcon(obj.getIcon());
					
				    //attach the description of the object as a tooltip, needs to be implemented in object
				    label.setToolTipText(obj.getDescription());

				    //change the text size of the content
					label.setFont(new Font("Verdana",isSelected ? Font.BOLD : Font.PLAIN , 12));
					
					return label;
				}

				});	
		
		m_ToolSelector.setFont(new Font("Verdana",Font.BOLD,13));
		// Only clicks are handled: a double left click runs the tool and a right click opens a
		// context menu.
		m_ToolSelector.addMouseListener(new MouseListener(){
			public void mouseClicked(MouseEvent e)
			{				
				ToolListMouseClicked(e);
			}
			public void mousePressed(MouseEvent e) { 	}
			public void mouseReleased(MouseEvent e) {    	}
			public void mouseEntered(MouseEvent e) {  }
			public void mouseExited(MouseEvent e) {	}
		});
		
		
		// The first tool starts selected, so Run works before the user picks one.
		m_ToolSelector.setSelectedIndex( 0 );		
		toolsPlane.add("Tools",m_ToolSelector);
		
		mainPlane.setLeftComponent( toolsPlane );		
		mainPlane.setRightComponent( publicView );
		
		// With no layout manager, the progress bar and the text are placed only by resized().
		// Until the first resize event they have no usable bounds.
		statusPanel.setLayout( null );
		statusPanel.setPreferredSize( new Dimension( 100, 20 ) );
		statusPanel.setBorder( BorderFactory.createEtchedBorder() );
		
		
		statusBarText.setFont(new Font("Verdana", 0, 10));
		statusBarText.setText("Started...");
		
		progressBar.setBorder( BorderFactory.createLoweredBevelBorder() );
		progressBar.setStringPainted( true );
			
		statusPanel.add( progressBar, null );
		statusPanel.add( statusBarText, null );
		
		//Set state variables
		setSolid( m_solidView );
		setHeadLight( false );
		setSelectedOnly( false );
		setHighlightSelection( false );
		// The undo history is empty at this point, so undo and redo start disabled.
		updateUndo();
		// Facet-set conversion stays disabled, and it has no action listener.
		menuActionToIFS.setEnabled( false );
		
		
		//Set tables and tree
		m_vrmlTable.setModel(m_vrmlTableModel);
		// Cells of type MONode are drawn and edited by the table model itself. The next call gives
		// the model its JTable so it can refresh it.
		m_vrmlTable.setDefaultRenderer(MONode.class, m_vrmlTableModel);
		m_vrmlTable.setDefaultEditor(MONode.class, m_vrmlTableModel);
		m_vrmlTableModel.setMOTableContainer(m_vrmlTable);
		m_vrmlTableModel.updateTable();
		
		m_vrmlTree.setModel(m_vrmlTreeModel);
		m_vrmlTree.setCellRenderer(m_vrmlTreeModel);
		// The tree model gets its JTree so its update and path-opening methods can act on it.
		m_vrmlTreeModel.setMOTreeContainer(m_vrmlTree);
		m_vrmlTreeModel.updateTree();
		m_vrmlTree.setShowsRootHandles( true );
		m_vrmlTree.setRowHeight(20);
		m_vrmlTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);	
		m_vrmlTree.setCellEditor(m_vrmlTreeModel);
		// Making the tree editable lets the tree model, acting as editor, handle in-place changes
		// such as check-box clicks.
		m_vrmlTree.setEditable(true);
		
			
		// Swing's built-in drag support is turned off. Drags instead come from a gesture
		// recognizer and go to a DropTarget, and the tree model listens to both.
		m_vrmlTree.setDragEnabled(false);
		DropTarget targetForTree = new java.awt.dnd.DropTarget();
		targetForTree.setDefaultActions(DnDConstants.ACTION_MOVE);
		targetForTree.addDropTargetListener(m_vrmlTreeModel);
		DragSource dragSource = DragSource.getDefaultDragSource();
		dragSource.createDefaultDragGestureRecognizer(m_vrmlTree, DnDConstants.ACTION_COPY_OR_MOVE,m_vrmlTreeModel);
		m_vrmlTree.setDropTarget(targetForTree);
		
		
		this.getContentPane().add( toolbarPanel, BorderLayout.NORTH );
		this.getContentPane().add( mainPlane, BorderLayout.CENTER );
		this.getContentPane().add( statusPanel, BorderLayout.PAGE_END );
			
		// Only resize events matter here. They place the status-bar parts again, because the
		// status panel has no layout manager.
		addComponentListener( new ComponentListener () {
			public void componentHidden(ComponentEvent e) {	}
			public void componentMoved(ComponentEvent e) { }
			public void componentResized(ComponentEvent e) {
				resized();
			}
			public void componentShown(ComponentEvent e) { }
		} );


		// The window does not close by itself. main adds a listener that calls close(), so unsaved
		// changes are checked before the program exits.
		this.setDefaultCloseOperation( JFrame.DO_NOTHING_ON_CLOSE );


		
		// A drop target for the whole frame lets users open a model by dropping a file from the
		// desktop.
		DropTarget target = new DropTarget();
		target.setDefaultActions(DnDConstants.ACTION_MOVE);
		target.addDropTargetListener(new DropTargetListener()
		{
			public final void dragEnter(DropTargetDragEvent dtde)
			{ }
			public final void dragOver(DropTargetDragEvent dtde)
			{}
			public final void dropActionChanged(DropTargetDragEvent dtde)
			{ }
			
			public final void dragExit(DropTargetEvent dropTargetEvent)
			{}
			public final void drop(DropTargetDropEvent ev)
			{
				//Ok, get the dropped object and try to figure out what it is
				Object input=null;
				// The drop is accepted as a copy before its contents are checked. Files with other
				// extensions still count as accepted and only show an error dialog.
				ev.acceptDrop (DnDConstants.ACTION_COPY);
				Transferable transfer= ev.getTransferable();
				DataFlavor[] df = ev.getCurrentDataFlavors();
				try
				{
					// Only the first offered data flavor is checked, and only a java file list is
					// used.
					for(int i=0;i<1;i++)
					{
						if (df[i].equals(DataFlavor.javaFileListFlavor))
						{
							input=transfer.getTransferData(df[i]);
							Collection files = (Collection) input;
							if (files.size()>0) {
								Object arr[] = files.toArray();
								// Only the first dropped file is opened. The check uses the
								// lower-cased path, so for example "Car.WRL" matches "wrl".
								File file = (File) arr[0];
								String filename = file.getAbsolutePath();
								String lcase = filename.toLowerCase();
								if (lcase.endsWith("wrl") || lcase.endsWith("wrz") || lcase.endsWith("vrml") || lcase.endsWith("u3d"))
									openVRMLByName(filename);
								else JOptionPane.showMessageDialog(get(),new String("Drop only VRML or U3D files"), "Drop Error",JOptionPane.ERROR_MESSAGE );
							}
						}
					}
				}
				catch (Exception e)
				{
					
				}

			}
		}
		);

		// Installing the target on the frame makes it the drop target for the frame's window.
		this.setDropTarget(target);
	}
	
	/**
	 * Lays out the status bar components whenever the frame is resized.
	 */
	private final void resized() {
		// Example for a frame 800 pixels wide: width is 400, so the text takes x 5 to 395 and the
		// progress bar takes x 400 to 790, both 18 pixels high. When half the width is under 10
		// pixels, both get zero size so no bounds are negative.
		int width = getWidth()/2;
		if (width < 10) {
			progressBar.setBounds( new Rectangle( width, 1, 0, 0 ) );
			statusBarText.setBounds( new Rectangle( 5, 1, 0, 0 ) );
		}
		else {
			progressBar.setBounds( new Rectangle( width, 1, width - 10, 18 ) );
			statusBarText.setBounds( new Rectangle( 5, 1, width - 10, 18 ) );
		}
	}
	
	/**
	 * Calls the frame's table model directly. This needs get() to be non-null.
	 */
	public static final void updateTableNodes() {
		get().m_vrmlTableModel.updateNodes();
	}
	
	/**
	 * Rebuilds the tree first and then the table, for the whole scene.
	 */
	public static final void updateAllVisualNodesPresentations() {
		get().m_vrmlTreeModel.updateTree();
		get().m_vrmlTableModel.updateTable();
	}
    /**
     * Opens the tree down to the given node, selects it, and then refreshes the table so it shows
     * the same state.
     */
    public static final void OpenAndSelectPath(MONode from) {
        get().m_vrmlTreeModel.OpenAndSelectPath(from);
        get().m_vrmlTableModel.updateTable();
    }



	

	/**
	 * Updates the tree starting from the given node. The table is always rebuilt in full.
	 */
	public static final void updateAllVisualNodesPresentations(MONode from) {
		get().m_vrmlTreeModel.updateTree(from);
		get().m_vrmlTableModel.updateTable();
	}

	/**
	 * Called by tree models after a check-box click, including the helper tree model in addShapes,
	 * so the main frame's tree and table are refreshed.
	 */
	public static final void UpdateTreeClickedpath() {
		get().m_vrmlTreeModel.UpdateTreeClickedpath();
		get().m_vrmlTableModel.updateTable();
	}

	
	
	public static final MOScene getScene() {
		// Returns the frame's single scene object. Loading a file clears and refills it rather
		// than replacing it, so references to it stay valid.
		return get().m_vrmlScene;
	}
	
	/**
	 * Selection mode: 0 - partial selection, 1 - full selection
	 *
	 */
	
	//Selection decide:   partselect or  full select
	public void setRectSelectMode(int mode) {
		// Any value other than 0 or 1 turns both buttons off and leaves the view's selection mode
		// as it was.
		if ( mode == 0 ) {
			buttonAllSelect.getModel().setSelected(false);
			buttonPartSelect.getModel().setSelected(true);
			publicView.setRectSelection( 0 );
		}
		else if ( mode == 1 ) {
			buttonAllSelect.getModel().setSelected(true);
			buttonPartSelect.getModel().setSelected(false);
			publicView.setRectSelection( 1 );
		}
		else {
			buttonAllSelect.getModel().setSelected(false);
			buttonPartSelect.getModel().setSelected(false);
		}
	}
	

	/**
	 * File Exit command
	 */
	void fileExit_ActionPerformed(ActionEvent e) {	
		// Exit uses the same close path as the window button, so unsaved changes are checked.
		close();
	}


	/**
	 * Saves the scene model to file with last file name
	 */
	void saveVRML() {
		// The fourth argument false writes the whole scene. Saved() clears the changed flag, which
		// sceneChangingEvent reads to decide whether a save worked.
		if (m_vrmlScene==null) return;
		// Without a VRML file name (none yet, or a U3D file was opened) Save goes through Save As.
		if (m_lastFileName == null || m_lastFileName.toLowerCase().endsWith("u3d")) { saveAsVRML(); return; }
	 	try {
			VRMLFileWriter.writeMOSceneToFile( m_vrmlScene, m_lastFileName, true, false );
			m_vrmlScene.Saved();
			statusBarText.setText( " file " + m_lastFileName + " successfully saved" );
			// After a failed write the changed flag stays set, so a caller waiting for the save
			// sees the scene as still unsaved.
			progressBar.updateUI();
		}
	 	catch( Exception e ) {
	 		JOptionPane.showMessageDialog( this, e.getClass().getName() + "\n" + e.getMessage(), "Error saving file",JOptionPane.ERROR_MESSAGE  );
		}
	}
	
	/**
	 * Saves the scene model to file
	 * It adds extension to the file name in case it doesn't exist
	 * (.wrl, .wrz or .vrml)
	 */
	void saveAsVRML() {		
		// Cancelling the dialog does nothing and leaves m_lastFileName as it was.
		if ( m_vrmlScene == null) return;
		JFileChooser dlg = new JFileChooser();		
		dlg.addChoosableFileFilter( new VRMLFileFilter() );
		int rVal = dlg.showSaveDialog( this);
		if (rVal==JFileChooser.APPROVE_OPTION)
		if ( dlg.getSelectedFile() != null ) {
			String fileName = dlg.getSelectedFile().getAbsolutePath();
			String lcase = fileName.toLowerCase();
			// A missing extension gets ".wrl" added: "model" becomes "model.wrl", while
			// "model.WRZ" stays as it is because the check uses lower case. A name ending in
			// ".u3d" becomes "name.u3d.wrl".
			if ( !( lcase.endsWith(".wrl") || lcase.endsWith(".wrz") || lcase.endsWith(".vrml") ) ) {
				fileName += ".wrl";
			}
			try {
				VRMLFileWriter.writeMOSceneToFile( m_vrmlScene, fileName, true, false );
				statusBarText.setText( " file " + fileName +
						" successfully saved" );
			    progressBar.updateUI();
				// The file name, the changed flag and the title are updated only after a
				// successful write, so a failed Save As leaves the earlier target unchanged.
				m_lastFileName = fileName;
				m_vrmlScene.Saved();
			    setTitle(fileName);
			}		 	
			catch( Exception e ) {
				JOptionPane.showMessageDialog( this, e.getClass().getName() + "\n" + e.getMessage(), "Error saving file", JOptionPane.ERROR_MESSAGE );
			}
		}
	}	
	
	/**
	 * Save selected shapes to file
	 */
	void saveSelection() {		
		// Uses the same dialog and extension rule as saveAsVRML.
		if ( m_vrmlScene == null) return;
		JFileChooser dlg = new JFileChooser();		
		dlg.addChoosableFileFilter( new VRMLFileFilter() );
		int rVal = dlg.showSaveDialog( this);
		if (rVal==JFileChooser.APPROVE_OPTION)
		if ( dlg.getSelectedFile() != null ) {
			String fileName = dlg.getSelectedFile().getAbsolutePath();
			String lcase = fileName.toLowerCase();
			if ( !( lcase.endsWith(".wrl") || lcase.endsWith(".wrz") || lcase.endsWith(".vrml") ) ) {
				fileName += ".wrl";
			}	
			try {
				// The final argument true writes only the selection. The scene stays marked changed,
				// as the rest of it is not saved, but this file becomes the Save target, so a later
				// Save overwrites it with the whole scene.
				VRMLFileWriter.writeMOSceneToFile( m_vrmlScene, fileName, true, true );
				statusBarText.setText( " file " + fileName + " successfully saved");
				m_lastFileName = fileName;
				setTitle(fileName);
			}		 	
			catch( Exception e )
			{
				JOptionPane.showMessageDialog( this, e.getClass().getName() + "\n" + e.getMessage(), "Error saving file", JOptionPane.ERROR_MESSAGE );
			}
		}
	}
	
	/**
	 * Called by main after the frame is shown, for a path given on the command line.
	 */
	void openVRMLOnStart( final String fileName) {
		try	{
			// Unlike openVRMLByName, no unsaved-changes prompt is shown; the models are
			// rebound even if the read failed. In that case the title shows the previous
			// m_lastFileName, which may be null.
			m_vrmlScene.clearScene();
			VRMLFileReader.readMOSceneFromFile( m_vrmlScene, fileName, this );
			m_lastFileName = fileName;
		}
		catch( Exception e ) {
			JOptionPane.showMessageDialog( this, e.getClass().getName() + "\n" + e.getMessage(), "Error reading file", JOptionPane.ERROR_MESSAGE );
		}
		if (m_vrmlScene != null) {
			// The binding order matters: the models and view get the scene, the view is added as a
			// scene listener, the camera is fitted, the current view flags are copied into the
			// scene, and the undo history is cleared so no earlier edit can be applied to the new
			// contents.
			m_vrmlTableModel.setMOScene( m_vrmlScene );
			m_vrmlTreeModel.setMOScene( m_vrmlScene );
			publicView.setGeometryContainer( m_vrmlScene );
			m_vrmlScene.addListener( publicView );
			publicView.fit( false );
			m_vrmlScene.setSelectedOnly( m_selectedOnly );
			m_vrmlScene.setHighlightSelection( m_highlightSelection );
			m_undoManager.discardAllEdits();
			updateUndo();
			setTitle(m_lastFileName);
		}
		
	}
	
	/**
	 * Used for files dropped on the frame. It works the same way as openVRML, minus the file
	 * chooser.
	 */
	void openVRMLByName( final String fileName) {
		boolean changed = false;
		try	{
			// The scene is cleared only after the user agrees to drop unsaved changes. The changed
			// flag keeps the models and view from being rebound when the user cancels; after a
			// failed read they show the cleared scene, which has no file name.
			if (sceneChangingEvent()) {
				m_vrmlScene.clearScene();
				// The name is cleared before the read, so a failed read leaves no Save target and
				// the next Save becomes Save As.
				m_lastFileName = null;
				changed = true;
				VRMLFileReader.readMOSceneFromFile( m_vrmlScene, fileName, this );
				m_lastFileName = fileName;
			}
		}
		catch( Exception e ) {
			JOptionPane.showMessageDialog( this, e.getClass().getName() + "\n" + e.getMessage(), "Error reading file", JOptionPane.ERROR_MESSAGE );
		}
		if (changed && m_vrmlScene != null) {
			m_vrmlTableModel.setMOScene( m_vrmlScene );
			m_vrmlTreeModel.setMOScene( m_vrmlScene );
			publicView.setGeometryContainer( m_vrmlScene );
			m_vrmlScene.addListener( publicView );
			publicView.fit( false );
			m_vrmlScene.setSelectedOnly( m_selectedOnly );
			m_vrmlScene.setHighlightSelection( m_highlightSelection );
			m_undoManager.discardAllEdits();
			updateUndo();
			setTitle(m_lastFileName);
		}
		
	}
	
	
	
	/**
	 * Opens scene model from vrml file.
	 */
	void openVRML() {
		// Cancelling the chooser, or cancelling the unsaved-changes prompt, leaves the current
		// scene and its bindings unchanged.
		boolean changed=false;
		JFileChooser dlg = new JFileChooser();		
		dlg.addChoosableFileFilter( new VRMLFileFilter() );
		int rVal = dlg.showOpenDialog( this);
		if (rVal==JFileChooser.APPROVE_OPTION)
		if ( dlg.getSelectedFile() != null ) {
			String fileName = dlg.getSelectedFile().getAbsolutePath();
			try	{
				if (sceneChangingEvent()) {
					m_vrmlScene.clearScene();
					m_lastFileName = null;
					changed=true;
					VRMLFileReader.readMOSceneFromFile( m_vrmlScene, fileName, this );
					m_lastFileName = fileName;
				}
			}
			catch( Exception e ) {
				JOptionPane.showMessageDialog( this, e.getClass().getName() + "\n" + e.getMessage(), "Error reading file", JOptionPane.ERROR_MESSAGE );
			}
			if (changed && m_vrmlScene != null) {
				m_vrmlTableModel.setMOScene( m_vrmlScene );
				m_vrmlTreeModel.setMOScene( m_vrmlScene );
				publicView.setGeometryContainer( m_vrmlScene );
				m_vrmlScene.addListener( publicView );
				publicView.fit( false );
				m_vrmlScene.setSelectedOnly( m_selectedOnly );
				m_vrmlScene.setHighlightSelection( m_highlightSelection );
				m_undoManager.discardAllEdits();
				updateUndo();
				setTitle(m_lastFileName);
			}
		}
	}
	
	private void setSolid( boolean value ) {
		// The two buttons and the two menu items always get opposite states. The view's wireframe
		// flag is the inverse of the argument.
		buttonSolid.getModel().setSelected(value);
		buttonWireframe.getModel().setSelected(!value);
		publicView.setWireframe( !value );
		menuViewModelSolid.getModel().setSelected(value);
		menuViewModelWireframe.getModel().setSelected(!value);
	}
	
	private void setHeadLight( boolean change ) {
		// UI actions pass true to flip the flag. jbInit passes false to apply it unchanged.
		// Example: with the headlight on, one click turns it off and unselects both the button and
		// the menu item.
		if ( change ) m_headlight = !m_headlight;  
		buttonHeadlight.getModel().setSelected(m_headlight);
		menuViewHeadlight.getModel().setSelected(m_headlight);
		publicView.enableHeadlight( m_headlight );
	}
    /**
     * This no-argument method toggles the visibility setting used on open. It is not
     * Component.setVisible(boolean), which main calls to show the frame.
     */
    public final void setVisible()
    {
        m_openVisible = !m_openVisible;
	    menuViewUnvisible.setIcon( MONode.getMenuIcon(m_openVisible));
		menuViewUnvisible.getModel().setSelected(m_openVisible);
		// The menu text changes with the state: "Visible on Open" or "Unvisible on Open".
		if(m_openVisible)
			menuViewUnvisible.setText("Visible on Open" );
		else
			menuViewUnvisible.setText("Unvisible on Open" );
    }


    public final void setShowBBox()
    {
        // Unlike the open-visibility toggle, this one also repaints the view, so a bounding box on
        // the current selection appears or disappears at once.
        m_showbbOnSelect = !m_showbbOnSelect;
		menuViewShowBB.getModel().setSelected(m_showbbOnSelect);
        get().updateView();
    }

	/**
	 * Same flip-then-apply pattern as setHeadLight. It also reaches the scene, when there is one.
	 */
	private void setSelectedOnly( boolean change ) {
		if ( change ) m_selectedOnly = !m_selectedOnly;
		buttonSelectedOnly.getModel().setSelected(m_selectedOnly);
		menuViewShowOnlySel.getModel().setSelected(m_selectedOnly);
		if ( m_vrmlScene != null ) {
			m_vrmlScene.setSelectedOnly( m_selectedOnly );
		}
	}

	/**
	 * Loads and editMaterial also write this flag into the scene, so it must always hold the value
	 * the user chose.
	 */
	private void setHighlightSelection( boolean change ) {
		if ( change ) m_highlightSelection = !m_highlightSelection;  
		buttonHighlightSelection.getModel().setSelected(m_highlightSelection);
		menuViewHeadlightSel.getModel().setSelected(m_highlightSelection);
		if ( m_vrmlScene != null ) {
			m_vrmlScene.setHighlightSelection( m_highlightSelection );
		}
	}
	
	private final void ToolListMouseClicked( MouseEvent e ) {
		
		// A double click with the left button runs the tool. A single click is handled by the list
		// itself and only selects.
		if ( e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2 ) runSelectedTool();
			
		if ( e.getButton() == MouseEvent.BUTTON3 ) {
			// The popup is built again on every right click and shown at the mouse position within
			// the list.
			JPopupMenu menu = new JPopupMenu();
	
			JMenuItem item = new JMenuItem( "Run selected tool" );
			item.addActionListener( new ActionListener() {	
				public void actionPerformed( ActionEvent ae ) {
					runSelectedTool();
				}
			} );

			JMenuItem itemv = new JMenuItem( "View selected tool version" );
			itemv.addActionListener( new ActionListener() {
				public void actionPerformed( ActionEvent ae ) {
					IMO_Tool tool = (IMO_Tool)m_ToolSelector.getSelectedValue();
					if ( tool != null ) JOptionPane.showMessageDialog( get(), tool.getName() + "\nVersion " + tool.getVersion() );
				}
			} );
			
			menu.add( item);
			menu.add( itemv );
			menu.show( m_ToolSelector, e.getX(), e.getY() );	
		}
	}
	
	private final void runSelectedTool() {
		int index =  m_ToolSelector.getSelectedIndex();
		// -1 means no tool is selected.
		if (index==-1) return;
		
		// The frame is set as progress client before start, so the tool's progress reaches this
		// frame's status bar and stop flag.
		m_geometryTools[index].setProgressClient( this );
		m_geometryTools[index].start( this, m_vrmlScene, publicView );
	}
	
	private final void onUndo() {
		// The canUndo check avoids the exception UndoManager.undo throws when nothing can be
		// undone. The redo method below uses canRedo the same way.
		if ( m_undoManager.canUndo() ) m_undoManager.undo();	
	}
	
	private final void onRedo() {
		if ( m_undoManager.canRedo() ) m_undoManager.redo();
	}
	
	/**
	 * Sets each undo and redo control to enabled or disabled from the manager, and takes labels
	 * and tooltips from its presentation names. Those names include the name of the next edit, so
	 * the controls describe what will be undone or redone.
	 */
	public final void updateUndo() {
		if ( ! m_undoManager.canUndo() ) {
			buttonUndo.setEnabled( false );
			menuEditUndo.setEnabled( false );
		}
		else {
			buttonUndo.setEnabled( true );
			menuEditUndo.setEnabled( true );
		}
		
		if ( ! m_undoManager.canRedo() ) {
			buttonRedo.setEnabled( false );
			menuEditRedo.setEnabled( false );
		}
		else {
			buttonRedo.setEnabled( true );
			menuEditRedo.setEnabled( true );
		}	
		buttonUndo.setToolTipText( m_undoManager.getUndoPresentationName() );
		buttonRedo.setToolTipText( m_undoManager.getRedoPresentationName() );
		menuEditUndo.setText( m_undoManager.getUndoPresentationName() );
		menuEditRedo.setText( m_undoManager.getRedoPresentationName() );
	}
	
	public final void updateView() {
		// Asks Swing for a repaint; the view draws again later, not during this call.
		if ( publicView != null ) publicView.repaint();
	}
	
	private final void selectAll() {
		if ( m_vrmlScene == null ) return;
		// The tree and table draw selection through their renderers, so they are repainted along
		// with the 3D view.
		m_vrmlScene.selectAll( true );
		m_vrmlTree.repaint();
		m_vrmlTable.repaint();
		updateView();
	}	
	
	private final void invertSelection() {
		if ( m_vrmlScene == null ) return;
		m_vrmlScene.invertSelection();
		m_vrmlTree.repaint();
		m_vrmlTable.repaint();
		updateView();		
	}
	
	private final void hideShowSelection( boolean value ) {
		if ( m_vrmlScene == null ) return;
		// A null iterator means the scene has no nodes, so there is nothing to change.
		Iterator iterNodes = m_vrmlScene.getAllNodes();	
		if ( iterNodes == null ) {	
			return;
		}
		while( iterNodes.hasNext() ) {
			MONode node = (MONode)iterNodes.next();
			// 3 means the node is fully selected
			if ( node.selected() == 3 && node.isShape() ) {	
				node.setVisible(value);
				// The tree and table are refreshed once per changed node. The 3D scene is updated
				// once, after the loop.
				IMOFrame.updateAllVisualNodesPresentations( node );
			}
		}
		IMOFrame.getScene().update3D();
	}
		
	/**
	 * Collects the geometry of every fully selected shape and passes the list to the tuner dialog
	 * with the scene and the view. When nothing qualifies, it shows a message instead.
	 */
	private final void creaseAngleTuner() {
		if ( m_vrmlScene == null ) {
			JOptionPane.showMessageDialog( null, "No Shapes for Crease Angle Tuner Selected" );
			return;
		}		
		Iterator iterNodes = m_vrmlScene.getAllNodes();	
		if ( iterNodes == null ) {	
			JOptionPane.showMessageDialog( null, "No Shapes for Crease Angle Tuner Selected" );
			return;
		}
		
		Vector geometries = new Vector();
		while ( iterNodes.hasNext() ) {
			MONode node = (MONode)iterNodes.next();
			
			if ( node.isShape() && node.selected() == 3 && node.getGeometry() != null ) {
				geometries.add( node.getGeometry() );
			}
		}
		if ( geometries.size() == 0 ) {
			JOptionPane.showMessageDialog( null, "No Shapes for Crease Angle Tuner Selected" );		
			return;
		}
		
		( new CreaseAngleTuner( this, m_vrmlScene, publicView, geometries ) ).show();
	}

	/**
	 * A table model used only by the Add Shapes dialog. It works with the helper tree model it is
	 * given instead of the frame's own tree.
	 */
	private static class MyTableModel extends IMOTableModel
	{
		private IMOTreeModel m_model;
		
		public MyTableModel(IMOTreeModel model)
		{
			m_model = model;
		}
		
	    /**
	     * The node was double clicked in table.
	     */
		protected final void updateExternal(MONode node)
		{
			// A double click in the helper table opens and selects the node in the helper tree,
			// then refreshes this table.
			m_model.OpenAndSelectPath(node);
			updateTable();
		}
		
	    /**
	     * User wants to see node.
	     */
		protected final void fitNode(MONode node)
		{
			// do nothing;
		}
	}
	
	private void addShapes() {
		// Uses an AWT FileDialog. The full path is the directory plus the file name the dialog
		// returns.
		FileDialog dlg = new FileDialog( this, "Add Shapes", FileDialog.LOAD );
		dlg.setFilenameFilter( new VRMLFileFilter() );
		dlg.setFile( m_lastAddFileName );
		dlg.show();
		if ( dlg.getFile() != null ) {
			String fileName = dlg.getDirectory() + dlg.getFile();			
			try	{
				// The file is read into a separate scene and fully selected there. The dialog
				// shows that scene through its own tree and table models, so the main scene stays
				// untouched until the user confirms.
				MOScene helperScene = new MOScene();
				VRMLFileReader.readMOSceneFromFile( helperScene, fileName, this );
				helperScene.selectAll( true );	
				IMOTreeModel treeModel=new IMOTreeModel()
				{
					// A check-box click in the helper tree refreshes the main frame's tree and
					// table through the static method.
					protected final void updateByClickCheckBox() { UpdateTreeClickedpath();}
				};				   	
	    		IMOTableModel tableModel = new MyTableModel(treeModel);
				treeModel.setMOScene( helperScene );
				tableModel.setMOScene(helperScene);
				AddShapesDialog addDlg = new AddShapesDialog(this, helperScene,treeModel,tableModel);
				addDlg.show();
				// On cancel nothing is copied, and the remembered file name keeps its old value.
				if ( addDlg.m_bOK ) {
					m_lastAddFileName = fileName;
					// An empty scene (a window started without a file) is bound to the tree
					// and the view here.
					if ( m_vrmlScene.getRootNodes().length == 0 ) {
						m_vrmlTableModel.setMOScene( m_vrmlScene );
						m_vrmlTreeModel.setMOScene( m_vrmlScene );
						publicView.setGeometryContainer( m_vrmlScene );
						m_vrmlScene.addListener( publicView );
					}
					// The main scene is deselected and the helper's root nodes are then added as
					// selected, so the new shapes are the only selection. fitSelection then frames
					// them.
					m_vrmlScene.selectAll( false );
					m_vrmlScene.addSelected( helperScene.getRootNodes(),true,this);
					m_vrmlTreeModel.updateTree();
					m_vrmlTableModel.setMOScene( m_vrmlScene );
					m_vrmlScene.fitSelection();
				}
			}
			catch ( Exception e )
			{
				e.printStackTrace();
				JOptionPane.showMessageDialog( this, e.getClass().getName() + "\n" + e.getMessage(), "Error reading file", JOptionPane.ERROR_MESSAGE );
			}
		}
	}
	
	
	
	/**
	 * Edits the material of every fully selected shape that has geometry. Changes show live, and
	 * the old materials are put back if the dialog is not confirmed.
	 */
	private final void editMaterial() {
		if ( m_vrmlScene == null ) {
			JOptionPane.showMessageDialog( null, "No Shapes for Crease Angle Tuner Selected" );
			return;
		}		
		Iterator iterNodes = m_vrmlScene.getAllNodes();	
		if ( iterNodes == null ) {	
			JOptionPane.showMessageDialog( null, "No Shapes for Crease Angle Tuner Selected" );
			return;
		}
		
		Vector nodes = new Vector();
		while ( iterNodes.hasNext() ) {
			MONode node = (MONode)iterNodes.next();
			if ( node.isShape() && node.selected() == 3 && node.getGeometry() != null ) {
				nodes.add( node );
			}
		}
		

		if ( nodes.size() == 0 ) {
			JOptionPane.showMessageDialog( null, "No Shapes for Material Editor Selected" );		
			return;
		}
		
		// Each shape's material as it was, put back on cancel
		Material[] before = new Material[ nodes.size() ];
		for ( int i=0; i<before.length; i++ ) {
			Material m = ((MONode)nodes.get(i)).getGeometry().getInitialMaterial();
			// Each snapshot is a new Material with the fields copied. The colour arrays are shared
			// by reference, not copied, so the snapshot keeps only the array the material held at
			// that moment.
			before[i] = new Material();
			before[i].diffuseColor = m.diffuseColor;
			before[i].specularColor = m.specularColor;
			before[i].emissiveColor = m.emissiveColor;
			before[i].ambientIntensity = m.ambientIntensity;
			before[i].shininess = m.shininess;
			before[i].transparency = m.transparency;
		}
		MaterialEditor editor = new MaterialEditor( this, true );
		// The editor starts from the first selected shape's values, and the listener copies them
		// to every selected shape.
		Material mat = ((MONode)nodes.get(0)).getGeometry().getInitialMaterial();
		float[] diffuseColor = mat.diffuseColor;
		float[] specularColor = mat.specularColor;
		float[] emissiveColor = mat.emissiveColor;
		float ambientIntensity = mat.ambientIntensity;
		float shininess = mat.shininess;
		float transparency = mat.transparency;
		editor.diffuseColor = diffuseColor;
		editor.specularColor = specularColor;
		editor.emissiveColor = emissiveColor;
		editor.ambientIntensity = ambientIntensity;
		editor.shininess = shininess;
		editor.transparency = transparency;
		
		// The listener's fields must be filled before the editor can send change events, because
		// stateChanged reads them directly.
		MaterialEditorChangeListener changeListener = new MaterialEditorChangeListener();
		changeListener.nodes = (MONode[])nodes.toArray(new MONode[0]);
		changeListener.editor = editor;
		changeListener.view = publicView;
		
		editor.setChangeListener( changeListener );
		// Highlighting is turned off while the editor is shown, so the shapes show their real
		// colours. The user's highlight setting is restored once show() returns.
		m_vrmlScene.setHighlightSelection(false);
		editor.show();
		m_vrmlScene.setHighlightSelection(m_highlightSelection);
		
		
		if ( !editor.ok ) {
			for ( int i=0; i<before.length; i++ )
				changeListener.nodes[i].getGeometry().setMaterialObject( before[i] );
			publicView.repaint();
		}
		// The scene is marked changed whether the user confirmed or cancelled.
		m_vrmlScene.Changed();
		
	}
	
	
	private class MaterialEditorChangeListener implements ChangeListener {
		/**
		 * Each change event writes all six editor values into the material of every selected shape
		 * and then repaints the view. The colour arrays are assigned by reference, so the shapes
		 * share the editor's arrays.
		 */
		public void stateChanged( ChangeEvent e ) {
			for ( int i=0; i<nodes.length; i++ ) {
				Material mat = nodes[i].getGeometry().getInitialMaterial();
				mat.diffuseColor = editor.diffuseColor;
				mat.specularColor = editor.specularColor;
				mat.emissiveColor = editor.emissiveColor;
				mat.ambientIntensity = editor.ambientIntensity;
				mat.shininess = editor.shininess;
				mat.transparency = editor.transparency;
			}
            view.repaint();
		}
		
		public MONode[] nodes;
		public MaterialEditor editor;
		public View view;
	}
	
	/**
	 * Returns true when the caller may discard the current scene. A null or empty scene is never
	 * prompted for. Dialog result 0 proceeds once saved, 1 proceeds and 2 cancels; any other result
	 * also falls through to true.
	 */
	public final boolean sceneChangingEvent() {
		// A scene with no root nodes has nothing to save, so it can be replaced without asking.
		if (this.m_vrmlScene==null) return true;
		if (m_vrmlScene.getRootNodes().length==0) return true;
		if (m_vrmlScene.getChanged()) {
			SaveChangesDialog dialog=new SaveChangesDialog(this);
			dialog.show();
			// 0 - save, 1 - discard, 2 - cancel
			if (dialog.m_result==0) {
				// The caller proceeds only if the scene was saved.
				saveVRML();
				// Example: an unnamed scene goes through saveAsVRML. If the user cancels that file
				// dialog, the scene stays changed, this returns false, and the caller keeps the
				// scene.
				return !m_vrmlScene.getChanged();
			}
			if (dialog.m_result==1) return true;
			if (dialog.m_result==2) return false;
		}
		return true;
	}
	
	public static final void updateVisualNames() {
		// Does nothing when no frame exists. When the scene has no file name, the title is left as
		// it is.
		if (get()==null) return;
		if (get().m_lastFileName!=null) {
			get().setTitle(get().m_lastFileName+(get().m_vrmlScene.getChanged()?"*":""));
		}
	}
	
	
	
	/**
	 * Starts the program: the frame is built and shown on the event thread, and a VRML or U3D file
	 * named as the first argument is opened.
	 */
	public static void main( final String[] args ) {
		javax.swing.SwingUtilities.invokeLater( new Runnable() {
			public void run() {
				final IMOFrame frame = new IMOFrame();
				frame.setSize( new Dimension( 1024, 768 ) );
				frame.setLocationRelativeTo( null );
				// This listener is the only way the close button acts, because jbInit sets
				// DO_NOTHING_ON_CLOSE.
				frame.addWindowListener( new java.awt.event.WindowAdapter() {
					public void windowClosing( java.awt.event.WindowEvent e ) {
						frame.close();
					}
				} );
				frame.setVisible( true );
				// Only the first argument is used. It is opened after the window is visible, so
				// error dialogs and the progress display have a shown parent.
				if ( args.length > 0 ) frame.openVRMLOnStart( args[0] );
			}
		} );
	}

	public final void close()	{
		// The program exits only when sceneChangingEvent allows it. Cancelling the save prompt, or
		// a failed save, keeps the window open.
		if (sceneChangingEvent()) System.exit(0);
	}

	/**
	 * Remembers the last percent shown, so notify skips repainting for repeated values. activate
	 * resets it to -1 so the first notify always draws, even at 0.
	 */
	private int _lastValue;
	/**
	 * Remembers the last status message, so notify(float, String) sets the label only when the
	 * text changes.
	 */
	private String _lastMessage;
	/**
	 * While true, notify returns false, which asks the running tool to stop.
	 */
	public boolean m_needToStop;

	/**
	 * true prepares the status bar for a run: range 0 to 100 and a white bar. false resets it to 0
	 * with an empty string and the text "Ready".
	 */
	public void activate(boolean value) {
		statusBarText.setText("");
		progressBar.setMinimum(0);
		progressBar.setMaximum(100);
		_lastValue=-1;
		if (value) {
			progressBar.setBackground(new Color(255,255,255));
		}
		else {			
			progressBar.setBackground(m_backColor);
			progressBar.setValue(0);
			statusBarText.setText("  Ready");
			progressBar.setString("");
		}
		// Paints the panel straight away through its Graphics, instead of waiting for Swing's next
		// repaint.
		statusPanel.update (statusPanel.getGraphics());
	}

	public boolean notify(float value) {
		// The value is read as a fraction and truncated to a percent. Example: 0.256 gives 25 and
		// the text "25%...". If the next call also gives 25, nothing is repainted.
		int valueI=(int)(value*100.0f);
		if (valueI!=_lastValue) {
			progressBar.setValue(valueI);
			progressBar.setString(String.valueOf(valueI)+"%...");
			progressBar.update(progressBar.getGraphics());
			_lastValue=valueI;
		}
		if (m_needToStop) return false;
		return true;
		
	}

	/**
	 * The label gets a leading space, matching the status texts elsewhere. The progress value is
	 * then handled by notify(float).
	 */
	public boolean notify(float value, String message) {
		if (!message.equals(_lastMessage)) {
			statusBarText.setText(" "+message);
			_lastMessage=message;
			statusPanel.update (statusPanel.getGraphics());
		}
		return notify(value);
	}

	private final void mergeAll() {
		// The helper returns an undoable edit on success and null when the merge fails.
		UndoableEdit unit = MergeAllHelper.MergeAll( m_vrmlScene );
		if ( unit != null ) {
			// After a merge, the tree, table, 3D view and undo controls are all refreshed, and the
			// edit is added so the merge can be undone.
			updateAllVisualNodesPresentations();
			updateTableNodes();
			m_vrmlScene.update3D();
			m_vrmlTree.repaint();
			getUndoManager().addEdit( unit );
			get().updateUndo();
			JOptionPane.showMessageDialog( get(), "Shapes merged successfully" );
		}
		else
			JOptionPane.showMessageDialog( get(), "Merge Failed" );
	}

	private void showAboutBox()
	{
		// The about dialog shows a separate panel class as its message, with no icon.
		JOptionPane.showMessageDialog(this,new com.syrofen.imo.IMOContainer_AboutBoxPanel1(),"About",JOptionPane.PLAIN_MESSAGE);
	}
	
	private void deleteSelectedNode()
	{
		// Same pattern as mergeAll: a non-null edit means the delete worked, and it is added to
		// the shared undo history after the views are refreshed.
		UndoableEdit unit = MergeAllHelper.deleteSelectedNode(m_vrmlScene);
		if ( unit != null ) {
			IMOFrame.updateAllVisualNodesPresentations();
			IMOFrame.updateTableNodes();
			m_vrmlScene.update3D();
			IMOFrame.getUndoManager().addEdit( unit );
			IMOFrame.get().updateUndo();
			JOptionPane.showMessageDialog( get(), "Deleted successfully" );
		}
		else
			JOptionPane.showMessageDialog( get(), "Delete Failed" );
		
	}


} //end IMOFrame class
