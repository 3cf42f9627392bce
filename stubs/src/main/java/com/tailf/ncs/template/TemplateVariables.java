/* Stand-in of the host API (NSO Java API), written from the library's calls only; see stubs/ in the README. */
package com.tailf.ncs.template;

import java.util.Properties;

/** Variable names and values for applying a template; every key and value is a String. */
public class TemplateVariables extends Properties {

    private static final long serialVersionUID = 1L;
}
