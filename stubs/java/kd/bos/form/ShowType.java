/*
 * Stand-in for the platform (kd.bos, the host that loads the plugins): how a form opens.
 */
package kd.bos.form;

public enum ShowType {
    Modal, NonModal, MainNewTabPage, InContainer
}
