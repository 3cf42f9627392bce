/*
 * Names the write operations that MaapiTemplateWriter applies per template node.
 */
package se.mivinia.common.nso.template;

public enum Tag {

    merge,
    replace,
    create,
    nocreate,
    delete
}
