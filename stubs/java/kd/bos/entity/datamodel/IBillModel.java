/*
 * Stand-in for the platform (kd.bos, the host that loads the plugins): a bill form's data model.
 */
package kd.bos.entity.datamodel;

public interface IBillModel extends IDataModel {
}
