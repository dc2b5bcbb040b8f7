/*
 * Stand-in for the platform (kd.bos, the host that loads the plugins): the status a bill form opens in.
 */
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT, VIEW
}
