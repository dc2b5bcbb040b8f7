/*
 * Runs a bill list for transfer bills and changes several toolbar actions. Before "tblnew", it
 * checks for audited apply bills that still need a bill generated, and it can send the user to
 * those instead of a blank new bill. Before "barpayconfirm", it checks the trade dates and either
 * runs the operation or first asks for a pay date in a dialog. Before "barpaybei", it checks the
 * pay channel. The callback id strings tie each dialog to confirmCallBack or closedCallBack, which
 * resume the flow. After an operation succeeds, afterDoOperation refreshes the list or opens a
 * follow-up form. The list's bill form id decides which entity every query and form uses.
 */
package kd.tmc.fca.formplugin.transbill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.param.ParamMap;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fca.common.enums.FcaTransDetailStatusEnum;
import kd.tmc.fca.common.enums.FcaTransPayChanEnum;
import kd.tmc.fca.common.enums.FcaTransPayStatusEnum;
import kd.tmc.fca.common.enums.FcaTransSourceTypeEnum;
import kd.tmc.fca.common.errorcode.TransErrorCode;
import kd.tmc.fca.common.exception.FcaException;

public class TransBillList extends AbstractListPlugin {
    public final static String CONFIRM_ADD_UP_CALLBACK = "CONFIRM_ADD_UP_CALLBACK";
    public final static String CONFIRM_ADD_DOWN_CALLBACK = "CONFIRM_ADD_DOWN_CALLBACK";


    /**
     * This is a compile-time constant, so afterDoOperation can use it directly as a switch case
     * label.
     */
    private final static String OP_TRACKINNERDETAIL = "trackinnerdetail";

    /**
     * This is the action id of the pay-date dialog opened in beforeItemClick and matched in
     * closedCallBack.
     */
    public static final String PAY_CALLBACK = "PAY_CALLBACK";

    /**
     * Each branch either lets the click go on, cancels it, or starts another dialog or operation.
     * The entity id comes from the list's show parameter, so one plugin serves both the up and the
     * down bill lists.
     */
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        ListShowParameter showParam = (ListShowParameter) this.getView().getFormShowParameter();
        String entityId = showParam.getBillFormId();
        if (StringUtils.equals("tblnew", itemKey)) {
            // Any list other than fca_transupbill maps to the down apply entity.
            String applyEntityId = "fca_transupbill".equals(entityId) ? "fca_applytransupbill" : "fca_applytransdownbill";
            Long userId = RequestContext.get().getCurrUserId();
            String appId = this.getView().getFormShowParameter().getAppId();
            // The permission item id is passed to the helper exactly as written; the result is the
            // bank orgs the user is authorized for on the apply entity.
            List<Long> authIdList = TmcOrgDataHelper.getAuthorizedBankOrgId(userId, appId, applyEntityId, "47150e89000000ac");
            QFilter statusFilter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue());
            QFilter companyFilter = new QFilter("parentorg.id", "in", authIdList);
            QFilter genStateFilter = new QFilter("entrys.isgeneratebill", "=", Boolean.FALSE);
            // This counts audited apply bills under those orgs that have at least one entry with
            // isgeneratebill still false. A count of zero lets the normal new action go ahead.
            int count = TmcDataServiceHelper.count(applyEntityId, new QFilter[]{statusFilter, companyFilter, genStateFilter});
            if (count > 0) {
                if ("fca_applytransupbill".equals(applyEntityId)) {
                    this.getView().showConfirm(ResManager.loadKDString("有未处理的上划申请任务，是否前往处理？", "TransBillList_0", "tmc-fca-formplugin", new Object[0]), String.format(ResManager.loadKDString("您名下有%d个未处理的上划申请任务，请及时在调度中心处理，点击“是”将立即打开该任务列表。如需继续手工创建上划单，请点击“否”。", "TransBillList_1", "tmc-fca-formplugin", new Object[0]), count), MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener(CONFIRM_ADD_UP_CALLBACK, this));
                } else {
                    this.getView().showConfirm(ResManager.loadKDString("有未处理的请款申请任务，是否立即前往处理。", "TransBillList_2", "tmc-fca-formplugin", new Object[0]), String.format(ResManager.loadKDString("您名下有%d个未处理的请款申请任务，请及时在调度中心处理，点击“是”将立即打开该任务列表。如需继续手工创建下拨单，请点击“否”。", "TransBillList_3", "tmc-fca-formplugin", new Object[0]), count), MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener(CONFIRM_ADD_DOWN_CALLBACK, this));
                }
                // The click is cancelled so no blank bill opens while the dialog is shown.
                // confirmCallBack then opens the pending list on Yes, or invokes "new" on No.
                evt.setCancel(true);
            }

        } else if (StringUtils.equals(itemKey, "barpayconfirm")) {
            IListView listview = (IListView) this.getView();
            ListSelectedRowCollection selectedRows = listview.getSelectedRows();
            if (!selectedRows.isEmpty()) {
                // Querying an entry field returns one row per matching entry. A bill with three
                // live entries gives three rows, and a bill whose entries are all discarded gives
                // none.
                DynamicObjectCollection bill = QueryServiceHelper.query(entityId, String.join(",", "sourcetype", "entrys.acttradedate"), new QFilter[]{new QFilter("id", "in", selectedRows.getPrimaryKeyValues()), new QFilter("entrys.state", "!=", FcaTransDetailStatusEnum.DISCARD.getValue())});
                // The click is cancelled if every selected bill has only discarded entries.
                if (bill.isEmpty()) {
                    evt.setCancel(true);
                } else {
                    Set<String> sourceTypeSet = bill.stream().map(d -> d.getString("sourcetype")).collect(Collectors.toSet());
                    if (sourceTypeSet.size() != 1 || !sourceTypeSet.contains(FcaTransSourceTypeEnum.PAYPASSIVE.getValue()) && !sourceTypeSet.contains(FcaTransSourceTypeEnum.RECINITIATIVE.getValue())) {
                        // The operation runs directly only when every remaining entry row already
                        // has an actual trade date. For example, two rows where one date is empty
                        // lead to the pay-date dialog.
                        if (bill.stream().allMatch(d -> EmptyUtil.isNoEmpty(d.getDate("entrys.acttradedate")))) {
                            this.getView().invokeOperation("barpayconfirm");
                        } else {
                            FormShowParameter para = new FormShowParameter();
                            para.setFormId("fca_transpaydlg");
                            // When the dialog closes it fires closedCallBack with PAY_CALLBACK,
                            // which runs barpayconfirm with the chosen date.
                            para.setCloseCallBack(new CloseCallBack(this, PAY_CALLBACK));
                            para.getOpenStyle().setShowType(ShowType.Modal);
                            // The dialog is opened with no preset pay date.
                            para.setCustomParam("paydate", null);
                            this.getView().showForm(para);
                        }
                    } else {
                        this.getView().invokeOperation("barpayconfirm");
                    }
                }
            } else {
                evt.setCancel(true);
            }
        } else if (StringUtils.equals(itemKey, "barpaybei")) {
            Object[] selectedRowPks = this.getSelectedRows().getPrimaryKeyValues();
            // The filter passes only when at least one selected bill has an entry on the BEI
            // channel that is neither discarded nor already paid successfully. If no entry
            // qualifies, the click is cancelled with a tip.
            QFilter filter = new QFilter("id", "in", selectedRowPks).and(new QFilter("entrys.paychanel", "=", FcaTransPayChanEnum.BEI.getValue())).and(new QFilter("entrys.state", "!=", FcaTransDetailStatusEnum.DISCARD.getValue())).and(new QFilter("entrys.paystatus", "!=", FcaTransPayStatusEnum.PAYSUCCESS.getValue()));
            boolean isExists = QueryServiceHelper.exists(entityId, filter.toArray());
            if (!isExists) {
                this.getView().showTipNotification(ResManager.loadKDString("本单选择的支付渠道不支持提交银企付款。", "TransBillList_6", "tmc-fca-formplugin", new Object[0]));
                evt.setCancel(true);
            }
        }

    }

    /**
     * This is only reached from confirmCallBack after Yes. If the user lacks the control-index
     * permission it throws, so nothing opens. Otherwise it opens the up apply list in a new main
     * tab. The list is filtered by the given bill status, passed in serialized form through the
     * "filter" custom param, with rows not merged and isUnTreated set.
     */
    private void goApplyTransupList(String status) {
        String appId = this.getView().getFormShowParameter().getAppId();
        RequestContext context = RequestContext.get();
        boolean isperm = TmcOrgDataHelper.hasPermission(appId, context.getCurrUserId(), context.getOrgId(), "fca_control_index", "04PGH52CSKRY");
        if (!isperm) {
            throw new FcaException(new TransErrorCode().MUSTUNTRANSUPQX());
        } else {
            ListShowParameter para = new ListShowParameter();
            para.setBillFormId("fca_applytransupbill");
            para.setFormId("bos_list");
            para.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            para.getOpenStyle().setTargetKey("_submaintab_");
            QFilter filter = new QFilter("billstatus", "=", status);
            para.setCustomParam("filter", filter.toSerializedString());
            para.setCustomParam("ismergerows", Boolean.FALSE);
            para.setCustomParam("isUnTreated", Boolean.TRUE);
            para.setCaption(ResManager.loadKDString("未处理上划申请单", "TransBillList_4", "tmc-fca-formplugin", new Object[0]));
            this.getView().showForm(para);
        }
    }

    /**
     * This is the same flow as goApplyTransupList, for down apply bills, with its own permission
     * item and error code.
     */
    private void goApplyTransdownList(String status) {
        String appId = this.getView().getFormShowParameter().getAppId();
        RequestContext context = RequestContext.get();
        boolean isperm = TmcOrgDataHelper.hasPermission(appId, context.getCurrUserId(), context.getOrgId(), "fca_control_index", "04PGNGN13ZLV");
        if (!isperm) {
            throw new FcaException(new TransErrorCode().MUSTUNTRANSDOWNQX());
        } else {
            ListShowParameter para = new ListShowParameter();
            para.setBillFormId("fca_applytransdownbill");
            para.setFormId("bos_list");
            para.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            para.getOpenStyle().setTargetKey("_submaintab_");
            QFilter filter = new QFilter("billstatus", "=", status);
            para.setCustomParam("filter", filter.toSerializedString());
            para.setCustomParam("ismergerows", Boolean.FALSE);
            para.setCustomParam("isUnTreated", Boolean.TRUE);
            para.setCaption(ResManager.loadKDString("未处理请款申请单", "TransBillList_5", "tmc-fca-formplugin", new Object[0]));
            this.getView().showForm(para);
        }
    }

    /**
     * Routes each confirm result by callback id. On Yes, "unsubmit" and
     * "CONFIRM_CANCELPAY_CALLBACK" run their operations. The two add callbacks open the pending
     * apply lists filtered to submit status. On No, only the add callbacks fall back to creating a
     * new bill, and a declined cancel-pay does nothing.
     */
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String id = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult res = messageBoxClosedEvent.getResult();
        if (MessageBoxResult.Yes == res) {
            if ("unsubmit".equals(id)) {
                this.getView().invokeOperation("unsubmit");
            } else if (StringUtils.equals(id, CONFIRM_ADD_UP_CALLBACK)) {
                this.goApplyTransupList(BillStatusEnum.SUBMIT.getValue());
            } else if (StringUtils.equals(id, CONFIRM_ADD_DOWN_CALLBACK)) {
                this.goApplyTransdownList(BillStatusEnum.SUBMIT.getValue());
            } else if (StringUtils.equals(id, "CONFIRM_CANCELPAY_CALLBACK")) {
                this.getView().invokeOperation("paycancel");
            }
        } else if (MessageBoxResult.No == res) {
            if (StringUtils.equals(id, CONFIRM_ADD_UP_CALLBACK) || StringUtils.equals(id, CONFIRM_ADD_DOWN_CALLBACK)) {
                this.getView().invokeOperation("new");
            }
        }
    }

    /**
     * Reads an optional "filter" custom param written as "property:value1,value2". It sets the
     * matching common filter column's defaults to those values and clears the default of every
     * other column. For example, "status:A,B" splits into "status" and "A,B", so the status column
     * gets defaults [A, B].
     */
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object param = formShowParameter.getCustomParam("filter");
        if (null != param) {
            String[] filterElements = param.toString().split(":");
            // Anything without exactly one colon, such as "a:b:c", returns here. That also skips
            // the isshowfilterbarap step below. A param like "status:" splits into one element,
            // because String.split drops trailing empty strings, so it returns here too.
            if (filterElements.length != 2) {
                return;
            }

            String property = filterElements[0];
            String value = filterElements[1];
            for (FilterColumn filterColumn : args.getFilterContainerInitEvent().getCommonFilterColumns()) {
                CommonFilterColumn commonFilter = (CommonFilterColumn) filterColumn;
                if (null != value && commonFilter.getFieldName().equals(property)) {
                    if (!EmptyUtil.isEmpty(value)) {
                        List<String> defaultValues = Arrays.asList(value.split(","));
                        commonFilter.setDefaultValues(defaultValues);
                    }
                } else {
                    commonFilter.setDefaultValue(null);
                }
            }
        }

        // This runs after the step above, so "no" overrides any defaults set there by blanking
        // every common filter column.
        String isshowfilterbarap = (String) formShowParameter.getCustomParam("isshowfilterbarap");
        if ("no".equals(isshowfilterbarap)) {
            for (FilterColumn filterColumn : args.getFilterContainerInitEvent().getCommonFilterColumns()) {
                CommonFilterColumn commonFilter = (CommonFilterColumn) filterColumn;
                commonFilter.setDefaultValue("");
            }
        }

    }

    /**
     * Both listed operations act on one bill, so they are cancelled unless exactly one bill is
     * selected.
     */
    public void beforeDoOperation(BeforeDoOperationEventArgs args){
        String operateKey = ((FormOperate) args.getSource()).getOperateKey();

        switch (operateKey) {
            case "changepaychannel":
            case "discardpaydtl":
                // 校验选择的当前列表数据
                this.validateSelectSingle(args);
                break;
            default:
                break;
        }
    }

    /**
     * Nothing happens when the result is missing or the operation failed.
     */
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        if (!EmptyUtil.isEmpty(operationResult) && operationResult.isSuccess()) {
            String opKey = afterDoOperationEventArgs.getOperateKey();
            switch (opKey) {
                case "barpaycancel":
                case "paycancel":
                case "syncbankbillstatus":
                case "barpayconfirm":
                case "barpaybei":
                    // The list is reloaded so the changed pay state of the rows shows up.
                    getView().invokeOperation("refresh");
                    break;
                case "changepaychannel":
                    this.showChangeBill(afterDoOperationEventArgs);
                    break;
                case "discardpaydtl":
                    this.showCurrentBill(afterDoOperationEventArgs);
                    break;
                case OP_TRACKINNERDETAIL:
                    this.transDetailBill();
                    break;
                default:
            }
        }
    }

    /**
     * Picks up the pay-date dialog result. If it returns no data, barpayconfirm does not run.
     * Otherwise the date is formatted as an eight-digit yyyyMMdd string and passed as the
     * "paydate" operation variable.
     */
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String action = closedCallBackEvent.getActionId();
        if (StringUtils.equals(action, PAY_CALLBACK)) {
            ParamMap data = (ParamMap)closedCallBackEvent.getReturnData();
            if (data != null) {
                Date payDate = (Date)data.get("payDate");
                OperateOption op = OperateOption.create();
                op.setVariableValue("paydate", DateUtils.formatString(payDate, "yyyyMMdd"));
                this.getView().invokeOperation("barpayconfirm", op);
            }
        }

    }

    /**
     * The key is matched without regard to case. cancelPay only asks for confirmation, and the
     * "paycancel" operation itself runs from confirmCallBack.
     */
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if ("paycancel".equalsIgnoreCase(itemKey)) {
            this.cancelPay();
        }

    }
    /**
     * Reads the selected bills and counts those with isvoucher set, building one message line per
     * such bill number. It then shows one of three confirmations, all sharing the
     * CONFIRM_CANCELPAY_CALLBACK id. With nothing selected, it shows a tip and stops.
     */
    private void cancelPay() {
        BillList billList = this.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (selectedRows.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "ExchangeBillList_0", "tmc-fca-formplugin", new Object[0]));
        } else {
            List<Long> paymentBillPks = new LinkedList<>();

            for (ListSelectedRow selectedRow : selectedRows) {
                // The cast assumes the list's primary keys are Long values.
                paymentBillPks.add((Long)selectedRow.getPrimaryKeyValue());
            }

            String entityName = ((ListShowParameter)this.getView().getFormShowParameter()).getBillFormId();
            QFilter payPidFilter = new QFilter("id", "in", paymentBillPks);
            DynamicObjectCollection payBills = QueryServiceHelper.query(entityName, "id, billno, isvoucher, billstatus", new QFilter[]{payPidFilter});
            StringBuilder sb = new StringBuilder();
            int voucherCount = 0;

            for (DynamicObject obj : payBills) {
                if (obj.getBoolean("isvoucher")) {
                    ++voucherCount;
                    String billno = obj.getString("billno");
                    sb.append(String.format(ResManager.loadKDString("(%1$s)单据已经生成凭证。", "TransBillList_7", "tmc-fca-formplugin", new Object[0]), billno));
                    sb.append("\r\n");
                }
            }

            // With exactly one voucher bill, that bill's message goes into the question itself.
            // With two or more, the title gives the count and the per-bill lines go in the detail
            // text. With zero, a plain confirmation is shown.
            if (voucherCount == 1) {
                this.getView().showConfirm(String.format(ResManager.loadKDString("%s，是否继续取消付款？", "TransBillList_8", "tmc-fca-formplugin", new Object[0]), sb.substring(0, sb.length() - 2)), MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("CONFIRM_CANCELPAY_CALLBACK", this));
            } else if (voucherCount > 0) {
                this.getView().showConfirm(String.format(ResManager.loadKDString("存在%d个已生成凭证的单据，是否继续取消付款？", "TransBillList_9", "tmc-fca-formplugin", new Object[0]), voucherCount), sb.toString(), MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("CONFIRM_CANCELPAY_CALLBACK", this));
            } else {
                this.getView().showConfirm(String.format(ResManager.loadKDString("是否确定取消付款？", "TransBillList_10", "tmc-fca-formplugin", new Object[0]), voucherCount), sb.toString(), MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("CONFIRM_CANCELPAY_CALLBACK", this));
            }
        }

    }

    /**
     * Maps the selected bills' entry ids to ifm_transdetail records whose bankcheckflag holds
     * those ids as strings. One match opens that record in view mode. Several matches open a list
     * filtered the same way. No match, or no selection, shows a tip.
     */
    private void transDetailBill() {
        BillList billList = this.getView().getControl("billlistap");
        String entityId = billList.getBillFormId();
        Object[] selectedRowPks = billList.getSelectedRows().getPrimaryKeyValues();
        if (selectedRowPks != null && selectedRowPks.length > 0) {
            // One row comes back per entry, so a bill with two entries adds two ids to the list.
            DynamicObjectCollection transBills = QueryServiceHelper.query(entityId, "id,entrys.id", new QFilter[]{new QFilter("id", "in", selectedRowPks)});
            List<String> entryIdList = new ArrayList<>(10);

            for (DynamicObject transBill : transBills) {
                entryIdList.add(transBill.getString("entrys.id"));
            }

            // Entry ids are compared as strings because bankcheckflag is matched against the
            // strings collected above.
            DynamicObjectCollection targetBills = QueryServiceHelper.query("ifm_transdetail", "id,bankcheckflag", new QFilter[]{new QFilter("bankcheckflag", "in", entryIdList)});
            if (targetBills != null && targetBills.size() != 0) {
                if (targetBills.size() == 1) {
                    BillShowParameter showParameter = new BillShowParameter();
                    showParameter.setFormId("ifm_transdetail");
                    showParameter.setPkId(targetBills.get(0).get("id"));
                    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    showParameter.setStatus(OperationStatus.VIEW);
                    this.getView().showForm(showParameter);
                } else {
                    ListShowParameter parameter = new ListShowParameter();
                    parameter.setBillFormId("ifm_transdetail");
                    parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    QFilter filter = new QFilter("bankcheckflag", "in", entryIdList);
                    parameter.getListFilterParameter().setFilter(filter);

                    this.getView().showForm(parameter);
                }

            } else {
                this.getView().showTipNotification(ResManager.loadKDString("没有关联的内部交易明细。", "TransBillList_11", "tmc-fca-formplugin", new Object[0]));
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "ExchangeBillList_0", "tmc-fca-formplugin", new Object[0]));
        }
    }

    /**
     * Cancels the operation when nothing is selected or when more than one distinct bill is
     * selected. Keys are collected into a set, so two selected rows of the same bill count as one
     * and pass.
     */
    private void validateSelectSingle(BeforeDoOperationEventArgs args) {
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (selectedRows.size() <= 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "TransBillList_12", "tmc-fca-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }
        // 判断是否为单条数据
        Set<Object> idSet = selectedRows.stream().map(r -> r.getPrimaryKeyValue()).collect(Collectors.toSet());
        if (idSet.size() > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择单条数据进行处理。", "TransBillList_13", "tmc-fca-formplugin", new Object[0]));
            args.setCancel(true);
        }
    }

    /**
     * Runs after a successful changepaychannel. It opens a new fca_transchgbill in add mode,
     * passing the first successful key as sourceId and the current list's entity as sourceType. An
     * empty success list opens nothing.
     */
    private void showChangeBill(AfterDoOperationEventArgs args) {
        List<Object> successPkIds = args.getOperationResult().getSuccessPkIds();
        if (EmptyUtil.isEmpty(successPkIds)) {
            return;
        }
        BillShowParameter showParameter = new BillShowParameter();
        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();

        showParameter.setCustomParam("sourceId", successPkIds.get(0));
        showParameter.setCustomParam("sourceType", listShowParameter.getBillFormId());
        showParameter.setFormId("fca_transchgbill");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setStatus(OperationStatus.ADDNEW);
        this.getView().showForm(showParameter);
    }

    /**
     * Runs after a successful discardpaydtl. It opens the first successfully processed bill of the
     * current entity in view mode in a new tab, so the discarded detail can be seen.
     */
    private void showCurrentBill(AfterDoOperationEventArgs args) {
        List<Object> successPkIds = args.getOperationResult().getSuccessPkIds();
        if (EmptyUtil.isEmpty(successPkIds)) {
            return;
        }
        BillShowParameter showParameter = new BillShowParameter();
        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();

        showParameter.setFormId(listShowParameter.getBillFormId());
        showParameter.setPkId(successPkIds.get(0));
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setStatus(OperationStatus.VIEW);
        this.getView().showForm(showParameter);
    }
}
