package se.mivinia.common.nso.util;

import com.tailf.conf.ConfObject;
import com.tailf.conf.ConfXMLParam;
import com.tailf.conf.ConfXMLParamStart;
import com.tailf.conf.ConfXMLParamStop;
import com.tailf.conf.ConfXMLParamValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A builder for {@link ConfXMLParam} arrays.
 */
public class ConfXMLParamFactory {

    public static final ConfXMLParam[] EMPTY = new ConfXMLParam[]{};

    final String ns;
    final List<ConfXMLParam> list = new ArrayList<>();

    /**
     * @param ns Namespace used for every element created by this factory
     */
    public ConfXMLParamFactory(String ns)
    {
        this.ns =  ns;
    }
    
    public ConfXMLParam[] done()
    {
        // Copies the collected elements out and empties the list, so one factory can build several
        // arrays in turn; the second call with nothing added returns an empty array.
        ConfXMLParam[] arr = list.toArray(EMPTY);
        list.clear();

        return arr;
    }

    /**
     * Adds a {@link ConfXMLParamValue} element if the value is not null.
     * @param tag   See {@link ConfXMLParamValue#ConfXMLParamValue(String, String, ConfObject)}
     * @param value See {@link ConfXMLParamValue#ConfXMLParamValue(String, String, ConfObject)}
     * @return this
     */
    public ConfXMLParamFactory value(String tag, ConfObject value)
    {
        // A null value is dropped silently, so optional leaves can be chained without checks; the
        // tag then simply does not appear in the output.
        if (value != null)
            list.add(new ConfXMLParamValue(ns, tag, value));

        return this;
    }

    /**
     * Adds a container, a {@link ConfXMLParamStart} and {@link ConfXMLParamStop} element.
     * @param tag see {@link ConfXMLParamStart#ConfXMLParamStart(String, String)}
     * @param builder see {@link #container(String, ConfXMLParam...)}
     * @return this
     */
    public ConfXMLParamFactory container(final String tag, final ConfXMLParamFactory builder) {
        // Drains the nested builder through done(), so that builder is empty afterwards and may be
        // reused.
        container(tag, builder.done());
        return this;
    }

    /**
     * Adds a container, a {@link ConfXMLParamStart} and {@link ConfXMLParamStop} element.
     * @param tag see {@link ConfXMLParamStart#ConfXMLParamStart(String, String)}
     * @param elements Each added to this list in order after the start element
     *  and before the stop element in the list. Nulls are not ignored!
     * @return this
     */
    public ConfXMLParamFactory container(String tag, ConfXMLParam... elements)
    {
        // Start, children and stop go in this order so the flat array nests the way ConfXMLTree's
        // parser expects; the same namespace is used for both start and stop.
        list.add(new ConfXMLParamStart(ns, tag));
        list.addAll(Arrays.asList(elements));
        list.add(new ConfXMLParamStop(ns, tag));

        return this;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder("ConfXMLParamBuilder(ns=\"")
            .append(ns)
            .append("\") {\n");

        for (ConfXMLParam p : list)
            sb.append(p).append("\n");

        sb.append("\n}\n");
        return sb.toString();
    }

}
