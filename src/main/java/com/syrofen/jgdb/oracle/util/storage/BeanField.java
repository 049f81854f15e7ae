package com.syrofen.jgdb.oracle.util.storage;

public final class BeanField {

    public final String m_discription; // description of field

    public final String m_type; // type of field, now is class real

    public Object m_value; // value of field

    public BeanField(String disc, String type, Object value)
    {
        m_discription = disc;
        m_type = type;
        m_value = value;
    }

    /**
     * Function for access to double of field.
     * @return field in double
     */
    public final double toDouble()
    {

        // Both the declared type name and the runtime class must match; otherwise -1.0 is
        // returned, which is indistinguishable from a stored -1.0.
        if (m_type.equals("Double") && m_value.getClass().getName().equals("java.lang.Double")) {
            return ((Double)m_value).doubleValue();
        } else if (m_type.equals("Float") && m_value.getClass().getName().equals("java.lang.Float")) {
            return ((Float)m_value).doubleValue();
        }
        return -1.0;
    }

    /**
     * Function for access to int of field.
     * @return field in int
     */
    public final int toInt()
    {

        // A Long is narrowed by intValue, so values outside the int range wrap; -1 also doubles as
        // the failure result.
        if ("Integer".equals(m_type) && m_value != null && m_value.getClass().getName().equals("java.lang.Integer")) {
            return ((Integer)(m_value)).intValue();
        } else if ("Long".equals(m_type) && m_value != null && m_value.getClass().getName().equals("java.lang.Long")) {
            return ((Long)m_value).intValue();
        }
        return -1;
    }

    public final String discription()
    {
        return m_discription;
    }

    public final String type()
    {
        return m_type;
    }


    public final Object value()
    {
        return m_value;
    }

    public final void setValue(Object o)
    {
        m_value = o;
    }
}
