/*
 * Exposes one family of a shared PepeMicroCode table as a Swing table model. Each row is a
 * microcode address. The columns are the hexadecimal address, the editable name and RTL text, then
 * one column per field of the chosen family. Reads and writes go straight to the PepeMicroCode
 * object, and each accepted edit fires a cell update so the views repaint. A field edit the
 * microcode rejects is dropped without notice.
 */
package ist.ac.simulador.guis.MicroPepe;

import ist.ac.simulador.modules.MicroPepe.PepeMicroCode;

import javax.swing.table.AbstractTableModel;

public class MicrocodeTableModel extends AbstractTableModel {
    protected int ncols;
    protected String columnNames[];
    protected int nrows=0;
    protected PepeMicroCode mcode=null;
    protected int family;
    protected int maxcharperaddress;
    /**
     * Number of leading columns before the first field column. Subtracting it from a column index
     * gives the field index.
     */
    protected static int fixedcolumns=3;

    /** Creates a new instance of MicrocodeTableModel */
    public MicrocodeTableModel(PepeMicroCode mcode,int family) {
        this.mcode=mcode;
        this.family=family;
        nrows=PepeMicroCode.getSize();
        ncols=PepeMicroCode.getNFields(family);
        // Hex digits needed for the largest address, computed as the base-16 log of the row count
        // rounded up. For example, 512 rows give 2.25, so 3 digits.
        maxcharperaddress=(int)Math.ceil(Math.log(nrows)/Math.log(0x10));

        columnNames=new String[ncols+fixedcolumns];
        columnNames[0] = "Address";
        columnNames[1] = "Name";
        columnNames[2] = "RTL";
        for (int i = 0; i < ncols; i++) {
            columnNames[i+fixedcolumns] = PepeMicroCode.getFieldName(i,family);
        }
    }

    public String getColumnName(int col) {
        return columnNames[col];
    }

    public int getRowCount() {
        return nrows;
    }

    public int getColumnCount() {
        return ncols+fixedcolumns;
    }

    public Object getValueAt(int row, int col) {
        switch (col) {
            case 0:
                // With 3 digits, row 31 shows as 01F.
                return rightJustify(Integer.toHexString(row),maxcharperaddress);
            case 1:
                return mcode.getNamefor(row);
            case 2:
                return mcode.getRTLfor(row);
            default:
                return mcode.getStringValue(row, col-fixedcolumns, family);
        }
    }

    /**
     * Rows map one to one onto microcode addresses, whatever the column.
     */
    public int getAddressForCell(int row,int col) {
        return row;
    }

    /**
     * Only the address column is read-only.
     */
    public boolean isCellEditable (int row, int col) {
        if (col!=0) return true; else return false;
    }

    public void setValueAt (Object value, int row, int col) {
        switch (col) {
            case 1:
                mcode.setNamefor(row,value.toString());
                fireTableCellUpdated(row,col);
                break;
            case 2:
                mcode.setRTLfor(row, value.toString());
                fireTableCellUpdated(row,col);
                break;
            default:
                // The text is checked against the field's format first, and invalid text leaves
                // the cell unchanged.
                if (mcode.isStringValidFor(value.toString(), col-fixedcolumns, family)) {
                    mcode.setStringValue(value.toString(), col-fixedcolumns, row, family);
                    fireTableCellUpdated(row,col);
                }
                break;
        }
    }

    /**
     * Pads on the left with zeros up to width and upper-cases the result. Text already longer than
     * width is returned upper-cased but not cut.
     */
    protected String rightJustify(String text,int width) {
        for (int i=width-text.length();i>0;i--)
            text="0"+text;
        return text.toUpperCase();
    }
}
