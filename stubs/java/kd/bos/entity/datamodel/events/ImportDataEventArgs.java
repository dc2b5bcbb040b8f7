/*
 * Stand-in for the platform (kd.bos, the host that loads the plugins): the afterImportData event.
 */
package kd.bos.entity.datamodel.events;

public class ImportDataEventArgs {
}
