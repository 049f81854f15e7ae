/*
 * Backs a five-column Swing JTable that lists the nodes the scene's getAllNodes returns, serving
 * as the table's model, cell renderer and cell editor at once. setMOScene copies those nodes into
 * treeNodes and sorts them by the current mode, and setMOTableContainer attaches mouse listeners
 * to the table and its header. A header click picks the sort mode and direction, a body click
 * toggles selection or visibility, and a double click fits a node. The name column is edited in
 * place through EditorTextField and committed by stopCellEditing. Each row holds one MONode for
 * every column, and changes go out through IMOFrame and to listeners as whole-table events.
 */
package com.syrofen.imo.core;

import com.syrofen.imo.IMOFrame;
import com.syrofen.imo.visual.Geometry;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.EventListener;
import java.util.EventObject;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.border.LineBorder;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.EventListenerList;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

public class IMOTableModel implements TableModel,TableCellRenderer,TableCellEditor
{
	/**
	 * The mode values equal the column indices, because the header listener stores the clicked
	 * column index directly as currentMode.
	 */
	private static final int BYCHECK = 0;
	private static final int BYVISIBILITY = 1;
	private static final int BYTYPE = 2;
	private static final int BYNAME = 3;
	private static final int BYTRIANGLES = 4;
	protected int currentMode = BYCHECK;
	/**
	 * With true, the check, visibility and triangle sorts put larger values first, and the type
	 * and name sorts run in ascending string order; false reverses each of them.
	 */
	protected boolean sorting = true; //true - initial order of the column
										//false - reversed order

	private MOScene m_scene;
	/**
	 * Row i of the table is element i of this list, so any reorder here reorders the rows.
	 */
	private final Vector treeNodes = new Vector();
	
	/**
	 * The node list is rebuilt and re-sorted before listeners hear of it, so the table never sees
	 * the scene in an unsorted order.
	 */
	public final void setMOScene(MOScene s)
	{
		m_scene = s;
		updateNodes();
		switch(currentMode)
		{
			case BYCHECK:
				updateNodesByCheck();
				break;
			case BYVISIBILITY:
				updateNodesByVisibility();
				break;
			case BYTYPE:
				updateNodesByType();
				break;
			case BYNAME:
				updateNodesByName();
				break;
			case BYTRIANGLES:
				updateNodesByTriangles();
				break;
		}
		updateTable();
	}
	
	public final void updateTable()
	{
		updateColls();
		tableChanged();
	}
	
	/**
	 * Sends a whole-table TableModelEvent, with a new event object for each listener, so every
	 * change redraws all rows.
	 */
	public final void tableChanged() 
	{
		EventListener[] list = listenerList.
			 getListeners(TableModelListener.class);
		
		for(int i=0;i<list.length;i++)
			((TableModelListener)list[i]).tableChanged(new TableModelEvent(this));
	}
	
	public final void updateNodes()
	{
		// With no scene set, the previous node list is kept as it is.
		if(m_scene == null) return;
		
		treeNodes.clear();
		Iterator iterNodes = m_scene.getAllNodes();
		while(iterNodes.hasNext())
		{
			treeNodes.add(iterNodes.next());
		}
	}
	
	private final void updateNodesByCheck()
	{
		// Every sort here is the same O(n²) exchange sort: for each pair i<j the two nodes swap
		// when the comparison equals sorting. For example, selected values [1, 3] with sorting
		// true give 1<3 == true, so they swap to [3, 1]. When sorting is false, equal values also
		// swap.
		for(int i=0;i<treeNodes.size()-1;i++)
			for(int j=i+1;j<treeNodes.size();j++)
				if(((((MONode)treeNodes.elementAt(i)).selected() < ((MONode)treeNodes.elementAt(j)).selected()) == sorting))
				{
					Object o = treeNodes.elementAt(i);
					treeNodes.setElementAt(treeNodes.elementAt(j),i);
					treeNodes.setElementAt(o,j);
				}
	}
	
	/**
	 * The key is the node name with "true" or "false" appended for the shape flag, so nodes of the
	 * same type name are further split by whether they are shapes.
	 */
	private final void updateNodesByType()
	{
		//Type name and shape flag
		for(int i=0;i<treeNodes.size()-1;i++)
			for(int j=i+1;j<treeNodes.size();j++)
			{
				String ni = ((MONode)treeNodes.elementAt(i)).getNodeName();
				ni +=String.valueOf(((MONode)treeNodes.elementAt(i)).isShape());
				String nj = ((MONode)treeNodes.elementAt(j)).getNodeName();
				nj +=String.valueOf(((MONode)treeNodes.elementAt(j)).isShape());
				
				if((ni.compareTo(nj) > 0) == sorting)
				{
					Object o = treeNodes.elementAt(i);
					treeNodes.setElementAt(treeNodes.elementAt(j),i);
					treeNodes.setElementAt(o,j);
				}
			}
	}
	
	private final void updateNodesByName()
	{
		for(int i=0;i<treeNodes.size()-1;i++)
			for(int j=i+1;j<treeNodes.size();j++)
			{
				String ni = ((MONode)treeNodes.elementAt(i)).getDefName();
				if(ni == null)
				{
					// A missing name becomes two characters of code 256, which compares above any
					// name made only of characters below 256, so unnamed nodes sort after those
					// names in ascending order.
					ni = new String(new char[] {256, 256});
				}
				
				String nj = ((MONode)treeNodes.elementAt(j)).getDefName();
				if(nj == null)
				{
					nj = new String(new char[] {256, 256});
				}

				if((ni.compareTo(nj) > 0) == sorting)
				{
					Object o = treeNodes.elementAt(i);
					treeNodes.setElementAt(treeNodes.elementAt(j),i);
					treeNodes.setElementAt(o,j);
				}
			}
	}
	
	private final void updateNodesByVisibility()
	{
		for(int i=0;i<treeNodes.size()-1;i++)
			for(int j=i+1;j<treeNodes.size();j++)
			{
				// Visible counts as 1, so sorting true puts visible nodes first.
				int ni = ((MONode)treeNodes.elementAt(i)).isVisible()?1:0;
				int nj = ((MONode)treeNodes.elementAt(j)).isVisible()?1:0;
				
				if((ni<nj) == sorting)
				{
					Object o = treeNodes.elementAt(i);
					treeNodes.setElementAt(treeNodes.elementAt(j),i);
					treeNodes.setElementAt(o,j);
				}
			}
	}
	
	private final void updateNodesByTriangles()
	{
		MONode nodei,nodej;
		int ni,nj;
		for(int i=0;i<treeNodes.size()-1;i++)
			for(int j=i+1;j<treeNodes.size();j++)
			{
				nodei = ((MONode)treeNodes.elementAt(i));
				nodej = ((MONode)treeNodes.elementAt(j));
				
				// Nodes that are not shapes, or that have no geometry, count as zero triangles.
				ni = nodei.isShape()&&nodei.getGeometry()!=null?nodei.getGeometry().getTraingleCount():0;
				nj = nodej.isShape()&&nodej.getGeometry()!=null?nodej.getGeometry().getTraingleCount():0;
				
				if((ni<nj) == sorting)
				{
					Object o = treeNodes.elementAt(i);
					treeNodes.setElementAt(treeNodes.elementAt(j),i);
					treeNodes.setElementAt(o,j);
				}
			}
	}
	
	private final void updateColls()
	{
		// This is a no-op until setMOTableContainer supplies the table, so setMOScene may be
		// called first.
		if(table == null) return;
		
		table.getColumnModel().getColumn(0).setMaxWidth(17);
		table.getColumnModel().getColumn(0).setMinWidth(17);
		table.getColumnModel().getColumn(1).setMaxWidth(20);
		table.getColumnModel().getColumn(1).setMinWidth(20);
		table.getColumnModel().getColumn(2).setMaxWidth(20);
		table.getColumnModel().getColumn(3).setMinWidth(20);

		// The mouse handlers work out the row as y divided by row height, which relies on this
		// single fixed height for every row.
		table.setRowHeight(21);
	}
	
	protected void updateExternal(MONode node)
	{
		IMOFrame.OpenAndSelectPath(node);
		IMOFrame.getScene().update3D();
	}
	
	protected void fitNode(MONode node)
	{
		IMOFrame.getScene().fitNode(node);
	}
	
	private static class TableMouseListener implements MouseListener
	{
		protected final JTable table;
		protected final IMOTableModel tableModel;
		
		public TableMouseListener(JTable t,IMOTableModel m)
		{
			table = t;
			tableModel = m;
		}

		public void mouseClicked(MouseEvent e) 
		{	
			int column = table.getColumnModel().getColumnIndexAtX(e.getX());
			// For example, a click at y = 45 with a row height of 21 lands on row 2.
			int row = e.getY()/table.getRowHeight();

			// getValueAt ignores the column, so the whole node is returned even when the click
			// falls outside every column.
			MONode node = (MONode)table.getModel().getValueAt(row,column);
			
			// A double click first reaches this method as a single click, so on columns 0 and 1
			// the toggle below runs before the fit.
			if(e.getClickCount() == 2)
			{
				if(node.isVisible())
				{
					tableModel.fitNode(node);
				}
				return; 
			}
			
			switch(column)
			{
				case 0:
					if(e.getClickCount() == 1)
					{
						// Only the value 0x03 counts as selected here, so a node with any other
						// value becomes selected on click.
						boolean selected = node.selected()==0x03;
						node.setSelected(!selected);
						tableModel.updateExternal(node);
					}
					break;
				case 1:
					if(e.getClickCount() == 1)
					{
						node.setVisible(!node.isVisible());
						tableModel.updateExternal(node);
					}
					break;
			}
		}
		
		public final void mousePressed	(MouseEvent e) {}
		public final void mouseReleased	(MouseEvent e) {}
		public final void mouseEntered	(MouseEvent e) {}
		public final void mouseExited	(MouseEvent e) {}
	}
	
	private static class TableHeaderMouseListener extends TableMouseListener
	{
		public TableHeaderMouseListener(JTable t,IMOTableModel m)
		{
			super(t,m);
		}
		
		public final void mouseClicked(MouseEvent e)
		{
			int index = table.getColumnModel().getColumnIndexAtX(e.getX());
			if(index == -1) return;
			
			// The direction flips on each click of the same column, but choosing a different
			// column resets it to true, so a new column always starts in its initial order.
			tableModel.sorting = !tableModel.sorting;
			
			if(index!=tableModel.currentMode)
				tableModel.sorting = true;

			tableModel.currentMode = index;

			switch(tableModel.currentMode)
			{
				case BYCHECK:
					tableModel.updateNodesByCheck();
					break;
				case BYVISIBILITY:
					tableModel.updateNodesByVisibility();
					break;
				case BYTYPE:
					tableModel.updateNodesByType();
					break;
				case BYNAME:
					tableModel.updateNodesByName();
					break;
				case BYTRIANGLES:
					tableModel.updateNodesByTriangles();
					break;
			}
			tableModel.tableChanged();
		}
	}
	
	private JTable table;
	/**
	 * Each call adds another pair of mouse listeners to the given table.
	 */
	public final void setMOTableContainer(JTable t)
	{
		table = t;
		table.getTableHeader().addMouseListener(
			new TableHeaderMouseListener(t,this));
			
		table.addMouseListener(
			new TableMouseListener(t,this));
			
		updateColls();
		tableChanged();
	}
	
	public int getRowCount() 
	{
		return treeNodes.size();
	}
    
	public int getColumnCount() 
	{
		return 5;
	}
	
	public String getColumnName(int columnIndex) 
	{
		switch(columnIndex)
		{
			case 3: return "Name"; 
			case 4: return "Triangles";
			// Columns 0 to 2 show icons only, so their headers are blank.
			default: return " ";
		}
	}
	
	public Class getColumnClass(int columnIndex)
	{
		return MONode.class;
	}
	
	public boolean isCellEditable(int rowIndex, int columnIndex) 
	{ 
		if(columnIndex == 3) 
			return true;
		else return false;
	}
	
	/**
	 * The same node is returned for every column, and the renderer and editor pick which part to
	 * show from the column index.
	 */
	public Object getValueAt(int rowIndex, int columnIndex) 
	{
		return treeNodes.elementAt(rowIndex);
	}
	
	/**
	 * Name edits reach the node through stopCellEditing, not through this method.
	 */
	public void setValueAt(Object aValue, int rowIndex, int columnIndex) 
	{

	}
	
    private EventListenerList listenerList = new EventListenerList();
    private EditorTextField editorField;

	public void addTableModelListener(TableModelListener l) 
	{
		listenerList.add(TableModelListener.class, l);
	}
    
	public void removeTableModelListener(TableModelListener l) 
	{
		listenerList.remove(TableModelListener.class, l);
	}

	/**
	 * A new component is built for every cell paint, and the value is always the row's MONode.
	 */
	public final Component getTableCellRendererComponent(JTable table,
													Object value, 
													boolean isSelected, 
													boolean hasFocus, 
													int row, 
													int column) 
	{
		MONode node = (MONode)value;
		
		switch(column)
		{
			case 0:
			{
				JLabel checkLabel = new JLabel("");
				checkLabel.setIcon(node.getCheckboxImage());
				return checkLabel;
			}
			
			case 1:
			{
				JLabel visibleLabel = new JLabel("");
				// The visibility icon appears only for shapes that have geometry, and other rows
				// leave the cell empty.
				if(node.isShape() && node.getGeometry() != null) 
					visibleLabel.setIcon(node.getVisibleIcon());
				return visibleLabel;
			}
			case 2:
			{
				JComponent typeLable = node.getIconComponent();
				typeLable.setToolTipText(node.getNodeName());
				return typeLable;
			}
			case 3:
			{
				JLabel nameLabel = new JLabel();
				String name;
				// A USE node shows the name of the node it refers to.
				if(node.isUse()) 
					name = node.getOriginal().getDefName(); 
				else 
					name = node.getDefName();
				
				if(name==null) 
					name = "";	
				
				nameLabel.setText(name);
				nameLabel.setFont(new Font("Verdana", Font.BOLD, 10));
				nameLabel.setOpaque(true);
								
				if(!isSelected)
					nameLabel.setBackground(Color.WHITE); 
				else 
				{
					nameLabel.setBackground(Color.BLUE); 
					nameLabel.setForeground(Color.WHITE);
				}
				nameLabel.setToolTipText(name);
				return nameLabel;
			}
			case 4:
			{
				Geometry geom = node.getGeometry();
				if(geom == null) return new JLabel("");
				int tCount = geom.getTraingleCount();
				JLabel label = new JLabel(String.valueOf(tCount));
				label.setToolTipText(String.valueOf(tCount));
				label.setFont(new Font("Verdana", Font.PLAIN, 10));
				return label;
			}
			default:
			{
				return new JLabel(node.getNodeName());
			}
		}
	}
	
	/**
	 * Holds the node being renamed so that stopCellEditing can write the typed text back to it.
	 * Enter fires the action listener, which commits through the owning model.
	 */
	private static class EditorTextField extends JTextField
	{
		private final IMOTableModel m_model;
		private final MONode m_node;
		
		public final MONode getNode()
		{
			return m_node;
		}
		
		public EditorTextField(IMOTableModel model,MONode node)
		{
			String name;
			if(node.isUse()) 
				name = node.getOriginal().getDefName(); 
			else 
				name = node.getDefName();
			
			// Both null and empty names start the edit as "unnamed".
			if(name==null) 
				name = "unnamed";	
			else
				if(name.equals("")) 
					name = "unnamed";
					
			setText(name);
			setFont(new Font("Verdana", Font.PLAIN, 10));
			setBorder(new LineBorder(Color.BLACK));
			m_model = model;
			m_node = node;
			addActionListener( new ActionListener()
			{
				public void actionPerformed( ActionEvent ae )
				{
					if(m_model.stopCellEditing())
						m_model.fireEditingStopped();
				}
			});
			
			setBackground(Color.WHITE);
		}
	}
    
	public Component getTableCellEditorComponent(JTable table,
                                                      Object value,
                                                      boolean isSelected,
                                                      int row,
                                                      int column)
	{
		editorField = new EditorTextField(this,(MONode)value);
		return editorField;
	}
	
	/**
	 * Returns the text field component itself rather than its text.
	 */
	public Object getCellEditorValue()
	{
		return editorField;
	}
    
	public boolean isCellEditable(EventObject anEvent)
	{
		// A null event, as from a programmatic edit start, is always allowed, while keyboard and
		// other non-mouse events never start an edit.
		if(anEvent == null) return true;
		if(!(anEvent instanceof MouseEvent)) return false;
		
		MouseEvent event = (MouseEvent)anEvent;
		int column = table.getColumnModel().getColumnIndexAtX(event.getX());
		int row = event.getY()/table.getRowHeight();
		
		// An edit starts only on a single click in the name column of a row that is already
		// selected, so the first click selects the row and a later one opens the editor.
		if(event.getClickCount() == 1 && column == 3 && table.getSelectedRow() == row)
			return true;
		else
			return false;
	}

	public final boolean shouldSelectCell(EventObject anEvent)
	{
		return true;
	}

	/**
	 * The listeners are told first, then the text is written to the node, the change is pushed
	 * out, and the field is cleared so that a repeated call returns at once. This method always
	 * reports success.
	 */
	public final boolean stopCellEditing()
	{
		if(editorField == null) return true;
		
		fireEditingStopped();
		
		editorField.getNode().setDefName(editorField.getText());
		updateExternal(editorField.getNode());
		editorField = null;

		updateTable();
		
		return true;
	}

	public final void cancelCellEditing()
	{
	}

	private final Vector listeners = new Vector();
	public final void addCellEditorListener(CellEditorListener l)
	{
		listeners.add(l);
	}

	public final void removeCellEditorListener(CellEditorListener l)
	{
		listeners.remove(l);
	}

	protected final void fireEditingStopped()
	{
		if(listeners.size() > 0 )
		{
			ChangeEvent ce = new ChangeEvent(this);
			// Going backwards means a listener that removes itself during editingStopped does not
			// shift the ones still to be called.
			for(int i=(listeners.size()-1);i>=0;i--)
				((CellEditorListener)listeners.elementAt(i)).editingStopped(ce);
		}
	}
}
