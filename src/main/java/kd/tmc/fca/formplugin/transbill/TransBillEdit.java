/*
 * Drives the edit form of a fund transfer bill and serves both the up-transfer and down-transfer
 * entities, which it tells apart by entity name (fca_transupbill versus everything else, with
 * fca_transdownbill checked for balance logic). Registration installs F7 filters that chain header
 * choices (company, account group, parent bank account, currency) into what each detail row may
 * pick (sub account, use organization, inner account). Field changes cascade through
 * propertyChanged into bank location lookups, reference amounts, pay channels, totals and, for
 * down bills, the parent balance. Guarded toolbar actions may open a modal form and resume in
 * closedCallBack or confirmCallBack, with the page cache holding the pending and previous account
 * group meanwhile.
 */
package kd.tmc.fca.formplugin.transbill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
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
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.tmc.fbp.common.bean.BizBalanceModelBean;
import kd.tmc.fbp.common.enums.AcctClassifyEnum;
import kd.tmc.fbp.common.enums.BankAcctStatusEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.param.ParamMap;
import kd.tmc.fbp.common.property.FcaTransBillProp;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.model.BalanceModelService;
import kd.tmc.fca.common.constant.FcaBizConstant;
import kd.tmc.fca.common.enums.FcaDownWayEnum;
import kd.tmc.fca.common.enums.FcaTransDetailStatusEnum;
import kd.tmc.fca.common.enums.FcaTransPayChanEnum;
import kd.tmc.fca.common.enums.FcaTransPayStatusEnum;
import kd.tmc.fca.common.enums.FcaTransSourceTypeEnum;
import kd.tmc.fca.common.helper.AcctGroupRelInnerAcctHelper;
import kd.tmc.fca.common.helper.AmtCalcHelper;
import kd.tmc.fca.common.helper.AmtValidateHelper;
import kd.tmc.fca.common.helper.SystemParameterHelper;
import kd.tmc.fca.common.util.SysParameterHelp;

/**
 * @Description 资金划拨申请单
 */
public class TransBillEdit extends AbstractBillPlugIn {
    private static Log logger = LogFactory.getLog(TransBillEdit.class);

    /**
     * One id used three ways: the close callback of the account group lookup, the confirm prompt's
     * callback id, and the page-cache key holding the newly chosen group primary key until the
     * user answers the prompt.
     */
    public static final String CHANGE_ACCTGROUP_CALLBACK = "CHANGE_ACCTGROUP_CALLBACK";
    /**
     * Page-cache key for the group primary key held before the change, or an empty string when no
     * group was set; confirmCallBack writes it back to acctgrpid when the prompt is answered No.
     */
    public static final String CHANGE_ACCTGROUP_CALLBACK_OLD = "CHANGE_ACCTGROUP_CALLBACK_OLD";
    /**
     * Action id of the modal discard dialog; its return data carries the reason that
     * closedCallBack passes to the discarddetail operation together with the selected row indexes.
     */
    public static final String DISCARD_PAY_CALLBACK = "DISCARD_PAY_CALLBACK";
    /**
     * Action id of the pay-date dialog; the returned payDate becomes the paydate option of the
     * barpayconfirm operation.
     */
    public static final String PAY_CALLBACK = "PAY_CALLBACK";
    /**
     * Same text as the FCA parameter key that enableBankAcct reads for the company.
     */
    public static final String ISUNACCTGROUP = "isunacctgroup";
    /**
     * Operation key after which afterDoOperation opens the internal transaction details linked to
     * this bill's rows.
     */
    private static final String OP_TRACKINNERDETAIL = "trackinnerdetail";

    /**
     * Buttons left visible for a saved bill that already has an id; handleTbmainButton hides every
     * other button of FcaTransBillProp.TBMAIN_AUTH_BUTTONS.
     */
    private static final String[] SAVED_BUTTONS = {"bar_refresh", "bar_save", "bar_del", "bardiscard", "bar_submit", "barcopy", "barcheck", "tblchecksource"};
    /**
     * Buttons left visible while the bill is submitted: unsubmit and audit, plus refresh, copy and
     * the check actions.
     */
    private static final String[] SUBMITTED_BUTTONS = {"bar_refresh", "bar_unsubmit", "bar_audit", "barcopy", "barcheck", "tblchecksource"};
    /**
     * Buttons left visible once the bill is audited, covering unaudit, the payment actions, the
     * pay channel change and detail discard.
     */
    private static final String[] AUDITED_BUTTONS = {"bar_refresh", "bar_unaudit", "barpay", "barpaybei", "barpayconfirm", "barchange", "barchangepaytype", "bardiscarddetail", "barcheck", "tblchecksource"};
    /**
     * Buttons left visible while the bill is paying; no payment or status action is offered then.
     */
    private static final String[] PAYING_BUTTONS = {"bar_refresh", "barcopy", "barcheck", "tblchecksource"};
    /**
     * Buttons left visible once the bill is paid, including payment cancel and tblcheckbak.
     */
    private static final String[] PAID_BUTTONS = {"bar_refresh", "bar_refresh", "barpaycancel", "barcopy", "barcheck", "tblchecksource", "tblcheckbak"};
    /**
     * Voucher buttons that handleBtnShow shows or hides together according to billstatus.
     */
    private static final String[] VOUCHER_BUTTONS = {"generatevoucher", "deletevoucher", "previewvoucher"};

    /**
     * Wires the F7 lookups so each field's candidates depend on values chosen before it: company
     * first, then account group, then parent bank account, then each row's sub account, its use
     * organization and inner account. Lambdas that call getModel() read the values present when
     * the lookup opens. The company lookup is limited to companies returned by
     * getAuthAcctGroupCompanyIds. Cancelling the event keeps the lookup closed and a tip explains
     * what must be filled first.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 设置资金组织可选范围为当前用户有权限的资金组织
        TmcViewInputHelper.addF7Filter(this.getView(), "company", evt -> new QFilter("id", "in", getAuthAcctGroupCompanyIds()));
        // 设置母子账户组可选范围
        TmcViewInputHelper.addF7Filter(this.getView(), "acctgrpid", evt -> {
            // The account group list is filtered by company id, so a group cannot be picked before
            // a company.
            DynamicObject company = (DynamicObject) getModel().getValue("company");
            if (company == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择资金组织。", "TransBillEdit_32", "tmc-fca-formplugin", new Object[0]));
                evt.setCancel(true);
                return null;
            }
            // Putting a close callback on the lookup form sends the selected row to
            // closedCallBack, which asks for confirmation before replacing the group and clearing
            // the details.
            evt.getFormShowParameter().setCloseCallBack(new CloseCallBack(this, CHANGE_ACCTGROUP_CALLBACK));
            return new QFilter("company", "=", company.getLong("id"));
        });
        // 修改母子账户组字段
        DynamicObject accountGroup = (DynamicObject) this.getModel().getValue("acctgrpid");
        // A second route to the same confirmation: after a selection, the listener compares the
        // returned value with the group primary key and, only on a real change, stores new and old
        // keys in the page cache and opens the prompt.
        BasedataEdit accountGroupF7 = this.getControl("acctgrpid");
        accountGroupF7.addAfterF7SelectListener(afterF7SelectEvent -> {
            Object returnData = afterF7SelectEvent.getInputValue();
            // With no group the previous key is the empty string, so any non-null selection counts
            // as a change.
            String pk = accountGroup != null ? accountGroup.getPkValue().toString() : "";
            boolean isChange = returnData != null && !Objects.equals(returnData.toString(), pk);
            if (isChange) {
                getPageCache().put(CHANGE_ACCTGROUP_CALLBACK, returnData.toString());
                getPageCache().put(CHANGE_ACCTGROUP_CALLBACK_OLD, pk);
                showChangeConfirmDialog(CHANGE_ACCTGROUP_CALLBACK);
            }
        });
        // The parent bank account is editable and filtered only when the company's isunacctgroup
        // parameter is on; otherwise it is disabled and filled from the chosen account group in
        // propertyChanged.
        if (enableBankAcct()) {
            this.getView().setEnable(true, "accountbank");
            // 设置母账户银行账号可选范围
            TmcViewInputHelper.addF7Filter(this.getView(), "accountbank", evt -> {
                DynamicObject company = (DynamicObject) getModel().getValue("company");
                DynamicObject currency = (DynamicObject) getModel().getValue("currency");
                if (company == null || currency == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请填写资金组织、币种。", "TransBillEdit_25", "tmc-fca-formplugin", new Object[0]));
                    evt.setCancel(true);
                    return null;
                }
                // getAcctBankIds already restricts to the company's base data scope, the currency,
                // and accounts that are neither closed nor frozen.
                return new QFilter("id", "in", getAcctBankIds(company, currency));
            });
        } else {
            this.getView().setEnable(false, "accountbank");
        }
        // 设置子账户可选范围
        TmcViewInputHelper.addF7Filter(this.getView(), "subacct", evt -> {
            DynamicObject acctGroup = (DynamicObject) getModel().getValue("acctgrpid");
            DynamicObject company = (DynamicObject) getModel().getValue("company");
            DynamicObject bankAcct = (DynamicObject) getModel().getValue("accountbank");
            DynamicObject useOrg = (DynamicObject) getModel().getValue("e_useorg", evt.getRow());
            // All three header values are required before a row can pick a sub account, since the
            // candidates are drawn from the group's own entries.
            if (company == null || bankAcct == null || acctGroup == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请填写以下信息后再录入明细：母账户资金组织，母子账户组，母账户银行账号。", "TransBillEdit_0", "tmc-fca-formplugin", new Object[0]));
                evt.setCancel(true);
                return null;
            }
            ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
            String sourceType = (String) getModel().getValue("sourcetype");
            // Multiple selection is allowed only for manual and auto-transfer source types; every
            // other source type gets single selection.
            boolean isMultiSelect = FcaTransSourceTypeEnum.MANUAL.getValue().equals(sourceType) || FcaTransSourceTypeEnum.AUTOTRAN.getValue().equals(sourceType);
            showParameter.setMultiSelect(isMultiSelect);
            // Group entries are kept when the row has no use organization, or when the entry's use
            // organization equals the row's. Example: row use org A with group entries (acct1, A),
            // (acct2, B), (acct3, A) gives candidates acct1 and acct3. Null bank accounts are
            // dropped by the nonNull filter below.
            List<DynamicObject> subAcctList = acctGroup.getDynamicObjectCollection("entrys").stream()
                    .filter(d -> useOrg == null || (useOrg != null && d.get("e_useorg") != null && Objects.equals(useOrg.getPkValue(), d.getDynamicObject("e_useorg").getPkValue())))
                    .map(d -> d.getDynamicObject("bankacct")).collect(Collectors.toList());
            // With no matching group entry the lookup offers no account, through a filter on an id
            // that no record has instead of an empty in-condition.
            if (subAcctList.isEmpty()) return new QFilter("id", "=", 0L);
            QFilter bankAcctIdFilter = new QFilter("id", "in", subAcctList.stream().filter(Objects::nonNull).map(dynamicObject -> dynamicObject.get("id")).collect(Collectors.toList()));
            // Closed and frozen accounts are excluded even when the group lists them.
            bankAcctIdFilter.and(new QFilter("acctstatus", "not in",new String[]{BankAcctStatusEnum.CLOSED.getValue(), BankAcctStatusEnum.FREEZE.getValue()}));
            return bankAcctIdFilter;
        });
        // 设置内部账户可选范围
        TmcViewInputHelper.addF7Filter(this.getView(), "inneracct", evt -> {
            // The inner account must belong to the row's use organization and hold the header
            // currency, so both values are required first.
            if (Objects.isNull(this.getModel().getValue("e_useorg", evt.getRow()))) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择“子账户使用组织”。", "TransBillEdit_26", "tmc-fca-formplugin", new Object[0]));
                evt.setCancel(true);
                return null;
            }
            DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
            if (currency == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请填写资金组织、币种。", "TransBillEdit_25", "tmc-fca-formplugin", new Object[0]));
                evt.setCancel(true);
                return null;
            }
            QFilter companyFilter = new QFilter("company", "=", ((DynamicObject) this.getModel().getValue("e_useorg", evt.getRow())).getPkValue());
            QFilter cnyFilter = new QFilter("currency.fbasedataid.id", "=", currency.getPkValue());
            QFilter innerAccQFilter = new QFilter("finorgtype", "=", "1");
            // companyFilter gathers every condition: use organization as company, finorgtype 1,
            // the header currency, and getAccountFilter (inner accounts in normal or closing
            // status).
            companyFilter.and(innerAccQFilter).and(cnyFilter).and(getAccountFilter());
            DynamicObject company = (DynamicObject) getModel().getValue("company");
            // With a header company, the account's bank must also be one of the bd_finorginfo
            // records of type 1 whose org is that company; with no header company this condition
            // is left out.
            if (company != null){
                QFilter typeFilter = new QFilter("finorgtype.type", "=", "1");
                QFilter orgFilter = new QFilter("org.id", "=", company.getPkValue());
                DynamicObjectCollection bdFinorginfo = QueryServiceHelper.query("bd_finorginfo", "id", new QFilter[]{typeFilter.and(orgFilter)});
                List<Long> bds = bdFinorginfo.stream().map(a -> a.getLong("id")).collect(Collectors.toList());
                companyFilter.and(new QFilter("bank","in", bds));
            }
            return companyFilter;
        });
        // 设置子账户使用组织可选范围
        TmcViewInputHelper.addF7Filter(this.getView(), "e_useorg", evt -> {
            // The use organization is picked one at a time and only among group entries bound to
            // the row's sub account, so the sub account has to be chosen first.
            ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
            showParameter.setMultiSelect(false);
            DynamicObject bankAcct = (DynamicObject) this.getModel().getValue("subacct", evt.getRow());
            if (bankAcct == null) {
                this.getView().showErrorNotification(new FcaBizConstant().getChooseAcctFirst());
                evt.setCancel(true);
                return null;
            }
            // Collecting into a set drops repeats when several group entries tie the same bank
            // account to one organization.
            Set<Object> useOrgIds = ((DynamicObject) getModel().getValue("acctgrpid")).getDynamicObjectCollection("entrys").stream()
                    .filter(a -> a.get("e_useorg") != null && Objects.equals(bankAcct.getLong("id"), a.getDynamicObject("bankacct").getPkValue())
                    ).map(a -> a.getDynamicObject("e_useorg").getPkValue()).collect(Collectors.toSet());
            return new QFilter("id", "in", useOrgIds);
        });
    }

    /**
     * Reads the saved bill from the database rather than the form model, so unsaved edits to
     * acttradedate are not seen. Returns true only when every entry row returned has an actual
     * trade date and is not discarded; a single discarded row makes the result false.
     */
    private boolean isAllEntryHasTradeDate() {
        DynamicObjectCollection entryColDb = QueryServiceHelper.query(getModel().getDataEntityType().getName(), String.join(",", "entrys.id", "entrys.acttradedate", "entrys.state")
                , new QFilter[]{new QFilter("id", "=", getModel().getDataEntity().getPkValue())});
        return entryColDb.stream().allMatch(e -> EmptyUtil.isNoEmpty(e.getDate("entrys.acttradedate")) && !FcaTransDetailStatusEnum.isDiscard(e.getString("entrys.state")));
    }

    /**
     * Guards toolbar buttons before they run; cancelling the event stops the click. Some branches
     * open a modal form instead, and the real operation then starts in closedCallBack once the
     * dialog returns.
     */
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        Object billStatus = getModel().getValue("billstatus");
        // Payment confirmation requires an audited bill.
        if (StringUtils.equals(itemKey, "barpayconfirm")) {
            if (!BillStatusEnum.AUDIT.getValue().equals(billStatus)) {
                this.getView().showErrorNotification(ResManager.loadKDString("单据状态必须为已审核才能确认付款。", "TransBillEdit_30", "tmc-fca-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            String sourceType = (String) getModel().getValue("sourcetype");
            // For passive-pay and active-receive source types, or when every saved row already
            // carries a trade date, the operation runs immediately; otherwise a pay date is
            // collected first and closedCallBack re-invokes barpayconfirm with it.
            if (FcaTransSourceTypeEnum.isPaypassive(sourceType) || FcaTransSourceTypeEnum.isRecinitiative(sourceType)
                    || isAllEntryHasTradeDate()) {
                this.getView().invokeOperation("barpayconfirm");
            } else {
                // 选择日期
                FormShowParameter para = new FormShowParameter();
                // Modal pay-date dialog whose result arrives in closedCallBack under PAY_CALLBACK.
                para.setFormId("fca_transpaydlg");
                para.setCloseCallBack(new CloseCallBack(this, PAY_CALLBACK));
                para.getOpenStyle().setShowType(ShowType.Modal);
                para.setCustomParam("paydate", null);
                this.getView().showForm(para);
            }
        } else if (StringUtils.equals(itemKey, "bardiscarddetail")) {
            // When matching is done at header level, the header match flag must be "0"; with
            // row-level matching each selected row's entrymatchflag is checked in the loop below
            // instead.
            String matchFlag = (String) getModel().getValue("matchflag");
            boolean isMatchByHead = (Boolean) getModel().getValue("ismatchbyhead");
            if (isMatchByHead && !"0".equalsIgnoreCase(matchFlag)) {
                this.getView().showErrorNotification(ResManager.loadKDString("匹配标识为“未匹配”才能作废。", "TransBillEdit_27", "tmc-fca-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            // Grid selection indexes are zero-based; the discard request later sends these same
            // indexes.
            int[] selectRows = this.<EntryGrid>getControl("entrys").getSelectRows();
            if (selectRows == null || selectRows.length == 0) {
                this.getView().showErrorNotification(ResManager.loadKDString("请先选择划拨明细，再作废支付明细。", "TransBillEdit_2", "tmc-fca-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            // checkChgOrDiscard shows its own error text, so a false result only needs the cancel.
            if (!checkChgOrDiscard(ResManager.loadKDString("作废支付明细", "TransBillEdit_3", "tmc-fca-formplugin", new Object[0]))) {
                evt.setCancel(true);
                return;
            }
            // The map is used as a set of selected indexes, so the walk over all rows below can
            // test membership by position.
            Map<Integer, Integer> selectRowMap = new HashMap<>(selectRows.length);
            for (int row : selectRows) {
                selectRowMap.put(row, null);
            }
            DynamicObjectCollection entries = getModel().getEntryEntity("entrys");
            int index = 0;
            for (DynamicObject entry : entries) {
                // index is incremented before the messages below use it, so they report one-based
                // row numbers: grid row 0 is reported as row 1.
                if (!selectRowMap.containsKey(index++)) {
                    continue;
                }
                String payStatus = entry.getString("paystatus");
                String state = entry.getString("state");
                // Rows already discarded or deleted cannot be discarded again.
                if (FcaTransDetailStatusEnum.DISCARD.getValue().equals(state) || FcaTransDetailStatusEnum.DELETE.getValue().equals(state)) {
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("您选择的第“%1$d”条划拨明细已经“%2$s”，无法作废该条明细。", "TransBillEdit_4", "tmc-fca-formplugin", new Object[0]), index, FcaTransDetailStatusEnum.getName(state)));
                    evt.setCancel(true);
                    return;
                } else if (FcaTransPayStatusEnum.INIT.getValue().equals(payStatus) || FcaTransPayStatusEnum.PAYFAIL.getValue().equals(payStatus)) {
                    if (!"0".equals(entry.getString("entrymatchflag"))) {
                        this.getView().showErrorNotification(String.format(ResManager.loadKDString("您选择的第“%1$d”条明细匹配标识不为未匹配，不能作废明细。", "TransBillEdit_31", "tmc-fca-formplugin", new Object[0]), index));
                        evt.setCancel(true);
                        return;
                    }
                } else {
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("您选择的第“%1$d”条划拨付款状态不为交易失败或准备提交，不能作废明细。", "TransBillEdit_6", "tmc-fca-formplugin", new Object[0]), index));
                    evt.setCancel(true);
                    return;
                }
            }
            // 打开作废窗口，输入作废原因
            FormShowParameter para = new FormShowParameter();
            para.setFormId("fca_transdiscarddlg");
            para.setCloseCallBack(new CloseCallBack(this, DISCARD_PAY_CALLBACK));
            para.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(para);
        } else if ("barchangepaytype2".equals(itemKey)) {
            // Runs changepaychannel on the saved bill, identified by its primary key; a failed
            // result cancels the click, and on success itemClick opens the change bill through
            // changepay.
            OperationResult operationResult = TmcOperateServiceHelper.execOperate("changepaychannel",
                    getModel().getDataEntity().getDataEntityType().getName(), new Object[]{getModel().getDataEntity().getPkValue()}, OperateOption.create());
            if (!operationResult.isSuccess()) {
                evt.setCancel(true);
            }
        } else if ("bardiscard".equals(itemKey)) {
            // Discarding the whole bill requires the header match flag to be "0".
            String matchFlag = (String) getModel().getValue("matchflag");
            if (!"0".equalsIgnoreCase(matchFlag)) {
                this.getView().showErrorNotification(ResManager.loadKDString("匹配标识为“未匹配”才能作废。", "TransBillEdit_27", "tmc-fca-formplugin", new Object[0]));
                evt.setCancel(true);
            }
        } else if (StringUtils.equals(itemKey, "barpaybei")) {
            DynamicObjectCollection entries = getModel().getEntryEntity("entrys");
            // Bank-enterprise submission needs at least one row that uses the BEI channel, is not
            // discarded and has not yet paid successfully. Example: two BEI rows, one already paid
            // and one discarded, means no row qualifies and the click is refused with a tip.
            boolean isMatch = entries.stream().anyMatch(e ->
                FcaTransPayChanEnum.BEI.getValue().equals(e.getString("paychanel"))
                        && !FcaTransDetailStatusEnum.DISCARD.getValue().equals(e.getString("state"))
                        && !FcaTransPayStatusEnum.PAYSUCCESS.getValue().equals(e.getString("paystatus")));
            if (!isMatch) {
                this.getView().showTipNotification(ResManager.loadKDString("本单选择的支付渠道不支持提交银企付款。", "TransBillEdit_1", "tmc-fca-formplugin", new Object[0]));
                evt.setCancel(true);
            }
        }
    }

    /**
     * Blocks adding a detail row until a parent bank account exists, because the sub account
     * lookup and the down bill's pay channel default both read that account.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String opKey = operate.getOperateKey();
        if (StringUtils.equals(opKey, "newentry")) {
            Object bankAcct = this.getModel().getValue("accountbank");
            if (bankAcct == null) {
                this.getView().showTipNotification(ResManager.loadKDString("在添加明细前，请先录入母账户银行账号。", "TransBillEdit_11", "tmc-fca-formplugin", new Object[0]));
                args.setCancel(true);
            }
        }
    }

    /**
     * Prepares a new bill: the parent account field is disabled first and re-enabled only when
     * enableBankAcct holds, so it always ends in a definite state.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        DynamicObject org = (DynamicObject) getModel().getValue("company");
        this.getView().setEnable(false, "accountbank");
        if (enableBankAcct()) {
            this.getView().setEnable(true, "accountbank");
        }
        // Defaults need a company: its first enabled account group, with that group's parent
        // account and currency, are filled in.
        if (org != null) {
            initAcctGroupAndBankAndCur();
            // A bill date already supplied is kept; otherwise the creation time is used with
            // DateUtils.truncateDate applied.
            if (null == getModel().getValue("transbilldate")) {
                getModel().setValue("transbilldate", DateUtils.truncateDate((Date) getModel().getValue("createtime")));
            }
        }
    }

    /**
     * After an import the rows carry only sub accounts; this fills each row's sub account company
     * and bank country, province and city using one bd_finorginfo query for all rows instead of
     * one query per row.
     */
    @Override
    public void afterImportData(ImportDataEventArgs e) {
        super.afterImportData(e);
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entrys");
        if (EmptyUtil.isNoEmpty(entryEntity)){
            // Rows without a sub account or bank contribute 0, so the id set never holds null.
            Set<Object> bankIdSet = entryEntity.stream().map(o -> {
                DynamicObject subAcct = o.getDynamicObject("subacct");
                if (EmptyUtil.isNoEmpty(subAcct)){
                    DynamicObject bank = subAcct.getDynamicObject("bank");
                    if (EmptyUtil.isNoEmpty(bank)){
                        return bank.getPkValue();
                    }
                }
                return 0;
            }).collect(Collectors.toSet());
            if (EmptyUtil.isNoEmpty(bankIdSet)){
                DynamicObjectCollection bankIdDos = QueryServiceHelper.query("bd_finorginfo", "id,bebank.id beBankId,bebank.country.id countryid,bebank.provincetxt,bebank.citytxt",
                        new QFilter[]{new QFilter("id", "in", bankIdSet)});
                // Query rows are indexed by bank id for lookup per detail row.
                Map<Long, DynamicObject> idMapBank = bankIdDos.stream().collect(Collectors.toMap(k -> k.getLong("id"), v -> v));
                if (EmptyUtil.isNoEmpty(idMapBank)){
                    for (DynamicObject entry : entryEntity) {
                        DynamicObject subAcct = entry.getDynamicObject("subacct");
                        if (EmptyUtil.isNoEmpty(subAcct)) {
                            // subacct_company is written even when the bank lookup below finds
                            // nothing.
                            entry.set("subacct_company", subAcct.getDynamicObject("company"));
                            DynamicObject bank = subAcct.getDynamicObject("bank");
                            if (EmptyUtil.isNoEmpty(bank)){
                                DynamicObject bankDo = idMapBank.get(bank.getPkValue());
                                if (EmptyUtil.isNoEmpty(bankDo)){
                                    // Values are written straight onto the row objects rather than
                                    // through getModel().setValue.
                                    entry.set("entrycountry_id", bankDo.getLong("countryid"));
                                    entry.set("entryprovince", bankDo.get("bebank.provincetxt"));
                                    entry.set("entrycity", bankDo.get("bebank.citytxt"));
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Recomputes derived display values after the bill is loaded, then restores the dirty flag
     * captured on entry, so these recalculations alone do not mark the bill as changed.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        boolean isChanged = getModel().getDataChanged();
        // 处理来源类型
        handleSourceType();
        // 处理单据按钮
        handleTbmainButton();
        // 设置单据体表头合计金额
        setEntrySumAmount();
        handleBtnShow();
        // 计算各行参考可划拨金额
        calcRefTransAmts();
        calcTotalAmtAndCount();
        Object billstatus = this.getModel().getValue("billstatus");
        // Bank location fields are refreshed only while the bill can still be edited (saved or
        // submitted), or when isBotpNew reports a bill opened without a primary key from a
        // non-manual source.
        if (isBotpNew() || BillStatusEnum.SAVE.getValue().equals(billstatus) || BillStatusEnum.SUBMIT.getValue().equals(billstatus)) {
            DynamicObject accountBank = (DynamicObject) this.getModel().getValue("accountbank");
            if (accountBank != null) {
                // The empty prefix makes initBankInfo write the header country, province and city
                // fields.
                initBankInfo(accountBank.getDynamicObject("bank"), "", 0);
            }
            setEntryRecBankInfo();
        }
        //如果是下拨单，更新母账户可用余额
        String formId = this.getModel().getDataEntity().getDataEntityType().getName();
        // Only down bills show the parent account's usable balance.
        if ("fca_transdownbill".equals(formId)) {
            updateBalance();
        }
        // Disabled first and enabled only when enableBankAcct holds, as in afterCreateNewData.
        this.getView().setEnable(false, "accountbank");
        if (enableBankAcct()) {
            this.getView().setEnable(true, "accountbank");
        }
        getModel().setDataChanged(isChanged);
    }

    /**
     * After any operation, reapplies the source-type layout and the voucher buttons; for listed
     * operations it also reloads the bill when validation passed and recomputes the toolbar.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        String opKey = afterDoOperationEventArgs.getOperateKey();
        super.afterDoOperation(afterDoOperationEventArgs);
        this.handleSourceType();
        // Operation keys after which the toolbar must be recomputed; the map serves as a set.
        Map<String, Void> refButtons = new HashMap<>();
        refButtons.put("barpayconfirm", null);
        refButtons.put("paycancel", null);
        refButtons.put("barpaybei", null);
        refButtons.put("discard", null);
        refButtons.put("discarddetail", null);
        refButtons.put("bar_submit", null);
        refButtons.put("bar_unsubmit", null);
        refButtons.put("unsubmit", null);
        refButtons.put("bar_audit", null);
        refButtons.put("bar_unaudit", null);
        refButtons.put("unaudit", null);
        refButtons.put("bardiscarddetail", null);
        refButtons.put("save", null);
        refButtons.put("audit", null);
        refButtons.put("submit", null);
        // save and submit are left out of the reload; every other listed key reloads when its
        // validation succeeded. Example: audit succeeds, the bill reloads, and the toolbar
        // switches to the audited button set.
        if (refButtons.containsKey(opKey) && afterDoOperationEventArgs.getOperationResult().getValidateResult().isSuccess() && !"save".equals(opKey) && !"submit".equals(opKey)) {
            this.getView().invokeOperation("refresh");
        }
        if (refButtons.containsKey(opKey)) {
            this.handleTbmainButton();
        }
        handleBtnShow();
        // The linked internal details are opened only after their own operation has completed.
        if (OP_TRACKINNERDETAIL.equals(opKey)) {
            transDetailBill();
        }
    }

    /**
     * Reacts to field edits using only the first change record, taking its new value and row
     * index.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // 监听字段值变更
        String propName = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        Object newValue = changeSet[0].getNewValue();
        int currentIndex = changeSet[0].getRowIndex();
        String formId = this.getModel().getDataEntity().getDataEntityType().getName();
        switch (propName) {
            // A new parent bank account refreshes the header bank location and the bank field; for
            // down bills it also refreshes the balance and every row's pay channel, which down
            // bills take from the parent account.
            case "accountbank":
                updateAcctBank();
                //如果是下拨单，更新母账户可用余额，和支付渠道
                if ("fca_transdownbill".equals(formId)) {
                    updateBalance();
                    initPayChannelDown();
                }
                break;
            // Amount or state edits change which rows count toward totals, since discarded and
            // deleted rows are left out.
            case "transamt":
            case "state":
                calcTotalAmtAndCount();
                break;
            case "subacct":
                DynamicObject accountGroup = (DynamicObject) getModel().getValue("acctgrpid");
                if (newValue != null) {
                    DynamicObject newSubAcct = (DynamicObject) newValue;
                    // subacct_company is copied from the company of the newly chosen sub account.
                    getModel().setValue("subacct_company", newSubAcct.getDynamicObject("company").getPkValue(), currentIndex);
                    initBankInfo(newSubAcct.getDynamicObject("bank"), "entry", currentIndex);
                    String sourceType = (String) getModel().getValue("sourcetype");
                    // Generated and rounding-amount bills keep the use organization they were
                    // produced with; other bills derive it from the account group entries.
                    if (!FcaTransSourceTypeEnum.GENERATE.getValue().equals(sourceType) && !FcaTransSourceTypeEnum.ROUNDINGAMOUNT.getValue().equals(sourceType)) {
                        List<Object> useOrgList = accountGroup.getDynamicObjectCollection("entrys").stream()
                                .filter(a -> a.get("e_useorg") != null && Objects.equals(newSubAcct.getLong("id"), a.getDynamicObject("bankacct").getPkValue()))
                                .map(a -> a.getDynamicObject("e_useorg").getPkValue()).distinct().collect(Collectors.toList());
                        // Exactly one linked organization is filled in; with none or several, 0L
                        // is written and the user chooses through the e_useorg lookup.
                        if (useOrgList.size() == 1) {
                            this.getModel().setValue("e_useorg", useOrgList.get(0), currentIndex);
                        } else {
                            this.getModel().setValue("e_useorg", 0L, currentIndex);
                        }
                    }
                } else {
                    getModel().setValue("subacct_company", null, currentIndex);
                    initBankInfo(null, "entry", currentIndex);
                    String sourceType = (String) getModel().getValue("sourcetype");
                    if (!FcaTransSourceTypeEnum.GENERATE.getValue().equals(sourceType) && !FcaTransSourceTypeEnum.ROUNDINGAMOUNT.getValue().equals(sourceType)) {
                        this.getModel().setValue("e_useorg", 0L, currentIndex);
                    }
                }
                // Both branches end by recomputing this row's reference amount and pay channel,
                // since both depend on the sub account.
                calcRefTransAmt(currentIndex);
                initPayChannel(new int[]{currentIndex});
                break;
            case "paychanel":
                updatePayChannel(changeSet[0]);
                break;
            case "acctgrpid":
                // Clearing the group empties the details and the header account and currency;
                // choosing one copies its currency and parent account, and that accountbank write
                // in turn runs the accountbank branch above.
                DynamicObject acctGroup = (DynamicObject) changeSet[0].getNewValue();
                if (acctGroup == null) {
                    clearEntry();
                    getModel().setValue("accountbank", null);
                    getModel().setValue("currency", null);
                    break;
                }
                getModel().setValue("currency", acctGroup.get("currency"));
                getModel().setValue("accountbank", acctGroup.get("accountbank"));
                break;
            case "inneracct":
                // The row's inneracctbank mirrors the chosen inner account.
                getModel().setValue("inneracctbank", newValue, changeSet[0].getRowIndex());
                break;
            case "e_useorg":
                // The reference amount depends on the use organization through the strategy lookup
                // in calcRefTransAmt.
                calcRefTransAmt(currentIndex);
                break;
            case "currency":
                //如果是下拨单，更新母账户可用余额
                if ("fca_transdownbill".equals(formId)) {
                    updateBalance();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Handles clicks that open other forms or prompts. The key is lowercased with an English
     * locale only for matching; traceBankbill receives it as clicked and compares ignoring case.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key.toLowerCase(Locale.ENGLISH)) {
            case "tracebankupbill":
            case "tracebankdownbill":
                traceBankbill(key);
                break;
            case "barchangepaytype2":
                changepay();
                break;
            case "barpaycancel":
                cancelPay();
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        // Removing a row changes only the totals; each remaining row's reference amount and
        // channel do not depend on it.
        logger.info("TransBillEdit afterDeleteRow begin.............");
        calcTotalAmtAndCount();
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        logger.info("TransBillEdit afterAddRow begin.............");
        // New rows are counted first; each then gets its reference amount and a default pay
        // channel, and for down bills initPayChannel resets every row from the parent account.
        calcTotalAmtAndCount();
        for (RowDataEntity rowData : e.getRowDataEntities()) {
            calcRefTransAmt(rowData.getRowIndex());
            this.initPayChannel(new int[]{rowData.getRowIndex()});
        }
    }

    /**
     * Resumes after a Yes/No prompt. Yes to a group change applies the cached key and rebuilds the
     * details; No restores the previous group. Other Yes answers start the operation matching the
     * callback id.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            if (CHANGE_ACCTGROUP_CALLBACK.equals(callBackId)) {
                // This reads the new group key stored by the after-select listener or by
                // closedCallBack; both cache keys are removed before use so a later prompt starts
                // clean.
                String pk = getPageCache().get(CHANGE_ACCTGROUP_CALLBACK);
                getPageCache().remove(CHANGE_ACCTGROUP_CALLBACK);
                getPageCache().remove(CHANGE_ACCTGROUP_CALLBACK_OLD);
                // Setting acctgrpid fires propertyChanged, which already copies currency and
                // account; the explicit writes below repeat them after the details are cleared.
                getModel().setValue("acctgrpid", pk);
                // 清空单据体后，重新添加一行，以便触发事件监听
                clearEntry();
                DynamicObject acctGroup = (DynamicObject) getModel().getValue("acctgrpid");
                // A key that resolves to no group leaves the header account and currency cleared.
                if (acctGroup == null) {
                    this.getModel().setValue("accountbank", null);
                    this.getModel().setValue("currency", null);
                    return;
                }
                this.getModel().setValue("accountbank", acctGroup.get("accountbank"));
                this.getModel().setValue("currency", acctGroup.get("currency"));
                // Refreshes the header bank location and bank from the new parent account.
                updateAcctBank();
            } else if ("bar_unaudit".equals(callBackId)) {
                this.getView().invokeOperation("unaudit");
            } else if ("bar_unsubmit".equals(callBackId)) {
                this.getView().invokeOperation("unsubmit");
            } else if ("barpaycancel".equals(callBackId)) {
                this.getView().invokeOperation("paycancel");
            } else if ("CONFIRM_CANCELPAY_CALLBACK".equals(callBackId)) {
                this.getView().invokeOperation("paycancel");
            }
        } else if (CHANGE_ACCTGROUP_CALLBACK.equals(callBackId)) {
            // 切换为原来的母子账户组
            String oldPk = getPageCache().get(CHANGE_ACCTGROUP_CALLBACK_OLD);
            // With No, the cached old key, or the empty string when none was set, is written back
            // and both cache entries are dropped.
            getModel().setValue("acctgrpid", oldPk);
            getPageCache().remove(CHANGE_ACCTGROUP_CALLBACK_OLD);
            getPageCache().remove(CHANGE_ACCTGROUP_CALLBACK);
        }
    }

    /**
     * Resumes the three dialog flows started elsewhere: detail discard, pay date entry and
     * selection in the account group lookup.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String action = closedCallBackEvent.getActionId();
        if (StringUtils.equals(action, DISCARD_PAY_CALLBACK)) {
            ParamMap data = (ParamMap) closedCallBackEvent.getReturnData();
            // A null return skips the discard.
            if (data != null) {
                String reason = (String) data.get("reason");
                // Selected rows are read again from the grid at close time and sent as a comma
                // list. Example: rows 0 and 2 give discardIndex "0,2" alongside the entered
                // reason.
                int[] selectRows = this.<EntryGrid>getControl("entrys").getSelectRows();
                OperateOption option = OperateOption.create();
                List<String> rowIndexes = Arrays.stream(selectRows).mapToObj(String::valueOf).collect(Collectors.toList());
                option.setVariableValue("discardIndex", String.join(",", rowIndexes));
                option.setVariableValue("reason", reason);
                OperationResult operationResult = this.getView().invokeOperation("discarddetail", option);
                // The bill is reloaded only after a successful discard.
                if (operationResult.isSuccess()) {
                    this.getView().invokeOperation("refresh");
                }
            }
        } else if (StringUtils.equals(action, PAY_CALLBACK)) {
            ParamMap data = (ParamMap) closedCallBackEvent.getReturnData();
            if (data != null) {
                Date payDate = (Date) data.get("payDate");
                OperateOption op = OperateOption.create();
                // The date travels as a yyyyMMdd string: four digits of year, then two of month
                // and two of day.
                op.setVariableValue("paydate", DateUtils.formatString(payDate, "yyyyMMdd"));
                this.getView().invokeOperation("barpayconfirm", op);
            }
        } else if (StringUtils.equals(action, CHANGE_ACCTGROUP_CALLBACK)) {
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            DynamicObject accountGroup = (DynamicObject) getModel().getValue("acctgrpid");
            if (EmptyUtil.isNoEmpty(returnData)) {
                // Only the first selected row is used; choosing the group already set does
                // nothing.
                ListSelectedRow selectedRow = returnData.get(0);
                Object pk = selectedRow.getPrimaryKeyValue();
                String pkOld = accountGroup != null ? accountGroup.getPkValue().toString() : "";
                if (pk.toString().equals(pkOld)) {
                    return;
                }
                // Same cache layout as the after-select listener, so confirmCallBack handles both
                // routes alike.
                getPageCache().put(CHANGE_ACCTGROUP_CALLBACK, pk.toString());
                getPageCache().put(CHANGE_ACCTGROUP_CALLBACK_OLD, pkOld);
                showChangeConfirmDialog(CHANGE_ACCTGROUP_CALLBACK);
            }

        }
    }

    /**
     * 检查单据是否允许执行变更或作废
     *
     * @param title 操作名称
     * @return 是否允许
     */
    private boolean checkChgOrDiscard(String title) {
        // title is inserted into both error texts, so callers only need to cancel on false.
        Object billStatus = getModel().getValue("billstatus");
        if (!BillStatusEnum.AUDIT.getValue().equals(billStatus)) {
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("只有已审核的单据才能%s。", "TransBillEdit_12", "tmc-fca-formplugin", new Object[0]), title));
            return false;
        }
        // A bill in the middle of a pay channel change cannot be changed or discarded.
        boolean ischangepaych = (Boolean) getModel().getValue("ischangepaych");
        if (ischangepaych) {
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("该单据正在变更支付渠道流程中，无法%s。", "TransBillEdit_13", "tmc-fca-formplugin", new Object[0]), title));
            return false;
        }
        return true;
    }

    /**
     * 显示修改信息确认框
     */
    private void showChangeConfirmDialog(String key) {
        // The key becomes the confirm callback id, so confirmCallBack can tell which change the
        // answer belongs to.
        ConfirmCallBackListener listener = new ConfirmCallBackListener(key, this);
        this.getView().showConfirm(ResManager.loadKDString("如果修改会清空和刷新已有明细信息，请确认是否继续？", "TransBillEdit_16", "tmc-fca-formplugin", new Object[0]),
                MessageBoxOptions.YesNo, ConfirmTypes.Default, listener);
    }

    /**
     * 删除单据体所有行
     */
    private void clearEntry() {
        // All rows are removed; a blank row is added back only when company, parent account and
        // currency are set, because beforeDoOperation refuses newentry without a parent account.
        this.getModel().deleteEntryData("entrys");
        DynamicObject accountbank = (DynamicObject) this.getModel().getValue("accountbank");
        DynamicObject company = (DynamicObject) this.getModel().getValue("company");
        DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
        if (company != null && accountbank != null && currency != null) {
            this.getView().invokeOperation("newentry");
            // null asks the up bill to reset every row; the down bill always resets all rows
            // anyway.
            initPayChannel(null);
        }
    }

    /**
     * 更新母账户
     */
    private void updateAcctBank() {
        DynamicObject newBankAcct = (DynamicObject) this.getModel().getValue("accountbank");
        // Header bank location and the bank field follow the parent account; with no account both
        // are cleared.
        if (newBankAcct != null) {
            initBankInfo(newBankAcct.getDynamicObject("bank"), "", 0);
            this.getModel().setValue("bank", newBankAcct.getDynamicObject("bank").getPkValue());
        } else {
            initBankInfo(null, "", 0);
            this.getModel().setValue("bank", null);
        }
    }

    /**
     * 更新支付渠道
     */
    private boolean updatePayChannel(ChangeData payChannelObj) {
        // Spreads a pay channel chosen on one row to the rest of the bill; returns false when the
        // choice was rejected.
        String newPayChannel = (String) payChannelObj.getNewValue();
        // A channel cannot be set before the row's sub account. The value is reset inside
        // beginInit/endInit so the write does not run propertyChanged again, then the view is
        // refreshed by hand; seq is one-based, so seq 3 is row index 2.
        if (payChannelObj.getDataEntity().get("subacct") == null) {
            getModel().beginInit();
            getModel().setValue("paychanel", null, payChannelObj.getDataEntity().getInt("seq") - 1);
            getModel().endInit();
            this.getView().updateView("paychanel", payChannelObj.getDataEntity().getInt("seq") - 1);
            this.getView().showErrorNotification(ResManager.loadKDString("请选择子账户银行账号，然后再选择支付渠道。"
                    , "TransBillEdit_17", "tmc-fca-formplugin", new Object[0]));
            return false;
        }
        DynamicObjectCollection entrys = getModel().getEntryEntity("entrys");
        int index = 0;
        for (DynamicObject entry : entrys) {
            String state = entry.getString("state");
            String payChanel = entry.getString("paychanel");
            // Every row that is neither discarded nor on BEI takes the new channel. Example: rows
            // BEI, COUNTER and a discarded COUNTER; choosing ONLINE on row 2 keeps row 1 on BEI,
            // sets row 2 to ONLINE and leaves row 3 unchanged.
            if (!FcaTransDetailStatusEnum.DISCARD.getValue().equals(state) && !FcaTransPayChanEnum.BEI.getValue().equals(payChanel)) {
                getModel().beginInit();
                getModel().setValue("paychanel", newPayChannel, index);
                getModel().endInit();
                this.getView().updateView("paychanel", index);
            }
            index++;
        }
        return true;
    }

    /**
     * 初始化支付渠道
     */
    private void initPayChannel(int[] selectRow) {
        // Up bills take a channel per row from each sub account; down bills take one channel from
        // the parent account for all rows, and selectRow is not used for them.
        String entityName = this.getModel().getDataEntityType().getName();
        if ("fca_transupbill".equals(entityName)) {
            initPayChannelUp(selectRow);
        } else {
            initPayChannelDown();
        }
    }

    /**
     * 初始化上拨单的支付渠道：
     * 子账户开通银企接口时为银企，开通网银时为线上，否则为柜台
     */
    private void initPayChannelUp(int[] selectRows) {
        DynamicObjectCollection entries = getModel().getEntryEntity("entrys");
        if (EmptyUtil.isEmpty(entries)) {
            return;
        }
        // null means all rows: with three rows the index array becomes {0, 1, 2}.
        if (selectRows == null) {
            List<Integer> rowIndexList = new ArrayList<>(entries.size());
            for (int i = 0; i < entries.size(); i++) {
                rowIndexList.add(i);
            }
            selectRows = rowIndexList.stream().mapToInt(Integer::intValue).toArray();
        }
        for (int i : selectRows) {
            DynamicObject entry = entries.get(i);
            // Rows without a sub account keep their current channel.
            if (entry.get("subacct") != null) {
                DynamicObject subAcct = entry.getDynamicObject("subacct");
                boolean isOpenBei = subAcct.getBoolean("issetbankinterface");
                boolean isOpenOnline = subAcct.getBoolean("isopenbank");
                String payChanel;
                // Priority: bank interface first, then online banking, otherwise counter.
                if (isOpenBei) {
                    payChanel = FcaTransPayChanEnum.BEI.getValue();
                } else if (isOpenOnline) {
                    payChanel = FcaTransPayChanEnum.ONLINE.getValue();
                } else {
                    payChanel = FcaTransPayChanEnum.COUNTER.getValue();
                }
                // Written in init mode so the default does not trigger updatePayChannel, which
                // would spread it across other rows.
                getModel().beginInit();
                getModel().setValue("paychanel", payChanel, i);
                getModel().endInit();
                this.getView().updateView("paychanel", i);
                // The channel stays editable after the default is applied.
                this.getView().setEnable(true, i, new String[]{"paychanel"});
            }
        }
    }

    /**
     * 下拨单设置默认支付渠道所有行相同，取母账户
     */
    private void initPayChannelDown() {
        DynamicObject acct = (DynamicObject) getModel().getValue("accountbank");
        DynamicObjectCollection entries = getModel().getEntryEntity("entrys");
        // Without a parent account or rows there is nothing to derive a channel from.
        if (acct == null || EmptyUtil.isEmpty(entries)) {
            return;
        }
        boolean isOpenBei = acct.getBoolean("issetbankinterface");
        boolean isOpenOnline = acct.getBoolean("isopenbank");
        String payChannel;
        if (isOpenBei) {
            payChannel = FcaTransPayChanEnum.BEI.getValue();
        } else if (isOpenOnline) {
            payChannel = FcaTransPayChanEnum.ONLINE.getValue();
        } else {
            payChannel = FcaTransPayChanEnum.COUNTER.getValue();
        }
        for (int i = 0; i < entries.size(); i++) {
            getModel().beginInit();
            getModel().setValue("paychanel", payChannel, i);
            getModel().endInit();
            this.getView().updateView("paychanel", i);
            // Empty pay status and state are seeded with the initial pay status and normal state,
            // while existing values are kept.
            if (EmptyUtil.isEmpty(getModel().getValue("paystatus", i))) {
                getModel().setValue("paystatus", FcaTransPayStatusEnum.INIT.getValue(), i);
            }
            if (EmptyUtil.isEmpty(getModel().getValue("state", i))) {
                getModel().setValue("state", FcaTransDetailStatusEnum.NORMAL.getValue(), i);
            }
            this.getView().setEnable(true, i, new String[]{"paychanel"});
        }
    }

    /**
     * Returns the companies the current user is authorised for in this app and entity that own at
     * least one enabled account group; distinct collapses companies with several groups.
     */
    private List<Object> getAuthAcctGroupCompanyIds() {
        List<Long> authOrgList = TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(),
                this.getView().getFormShowParameter().getAppId(), this.getModel().getDataEntityType().getName(), "47150e89000000ac");
        QFilter companyIdFilter = new QFilter("company", "in", authOrgList);
        QFilter enableFilter = new QFilter("enable", "=", true);
        DynamicObjectCollection authAcctGroupList = QueryServiceHelper.query("fca_acctgroup", "company", new QFilter[]{companyIdFilter, enableFilter});
        return authAcctGroupList.stream().map(o -> o.get("company")).distinct().collect(Collectors.toList());
    }

    /**
     * 计算单据的合计金额和交易笔数
     */
    private void calcTotalAmtAndCount() {
        // Example: rows of 100 (normal), 50 (discarded) and 30 (normal) give amount 130 and
        // transcount 2.
        DynamicObjectCollection entrys = getModel().getEntryEntity("entrys");
        BigDecimal totalAmt = BigDecimal.ZERO;
        int totalCount = 0;
        for (DynamicObject entry : entrys) {
            String state = entry.getString("state");
            logger.info(" calcTotalAmtAndCount  totalCount: " + totalCount + "  state:" + state + "  TRANSAMT:  " + entry.getBigDecimal("transamt"));
            if (!FcaTransDetailStatusEnum.DISCARD.getValue().equals(state) && !FcaTransDetailStatusEnum.DELETE.getValue().equals(state)) {
                totalAmt = totalAmt.add(entry.getBigDecimal("transamt"));
                totalCount++;
            }
        }
        // The footer total is refreshed after amount is written, because setEntrySumAmount reads
        // amount back from the model.
        getModel().setValue("amount", totalAmt);
        setEntrySumAmount();
        getModel().setValue("transcount", totalCount);
    }

    /**
     * 设置单据体表头合计金额
     */
    private void setEntrySumAmount() {
        DynamicObject currency = (DynamicObject) getModel().getValue("currency");
        // Two decimal places apply when no currency is chosen; otherwise the currency's
        // amtprecision is used to format the transamt footer.
        int amtPrecision =2;
        if (currency != null) {
            amtPrecision = currency.getInt("amtprecision");
        }
        BigDecimal amount = (BigDecimal) getModel().getValue("amount");
        EntryGrid entryGrid = getView().getControl("entrys");
        Map<String, String> floatButtomData = new HashMap<>();
        floatButtomData.put("transamt", TmcBusinessBaseHelper.formatDecimal(amount, amtPrecision));
        entryGrid.setFloatButtomData(floatButtomData);
        //作废明细内的行锁定
        DynamicObjectCollection entrys = getModel().getEntryEntity("entrys");
        int index = 0;
        boolean discardFlag = false;
        for (DynamicObject entry : entrys) {
            // index is incremented first, so index - 1 is the zero-based row being locked.
            index ++;
            String state = entry.getString("state");
            if(FcaTransDetailStatusEnum.DISCARD.getValue().equals(state)){
                discardFlag = true;
                this.getView().setEnable(false,index-1,new String[]{"subacct","transamt",
                        "remark","paychanel","e_useorg",
                        "e_fundflowitem","inneracct"});
            }
        }
        // Any discarded row locks company, parent account and currency for the whole bill.
        if(discardFlag){
            TmcViewInputHelper.registerDisableStatus(this.getView(), new String[]{"company","accountbank","currency"});
        }

    }

    /**
     * 计算子账户和使用组织，被划拨方可用金额
     *
     * @param rowIndex 行号
     */
    private void calcRefTransAmt(int rowIndex) {
        DynamicObject bankAcct = (DynamicObject) getModel().getValue("accountbank");
        DynamicObject subAcct = (DynamicObject) getModel().getValue("subacct", rowIndex);
        DynamicObject currency = (DynamicObject) getModel().getValue("currency");
        DynamicObject useOrg = (DynamicObject) getModel().getValue("e_useorg", rowIndex);
        DynamicObject accountGroup = (DynamicObject) getModel().getValue("acctgrpid");
        Date transBillDate = (Date) getModel().getValue("transbilldate");
        BigDecimal refAmt = BigDecimal.ZERO;
        // The reference amount stays zero unless parent account, sub account, currency and use
        // organization are all set and AmtValidateHelper returns a strategy for the group, sub
        // account and organization; the result always overwrites referamt on the row.
        if (bankAcct != null && subAcct != null && currency != null && useOrg != null) {
            DynamicObject strategy = AmtValidateHelper.getStrategy(accountGroup, subAcct, useOrg);
            if (strategy != null) {
                String entityName = this.getModel().getDataEntityType().getName();
                // Up bills compute from the sub account, currency, strategy and use organization.
                if ("fca_transupbill".equals(entityName)) {
                    refAmt = AmtCalcHelper.getBillTransUpRefTransAmt(subAcct, currency.getPkValue(), strategy, useOrg.getLong("id"));
                } else {
                    Long pkId = getModel().getDataEntity().getLong("id");
                    String downWay = strategy.getString("downway");
                    // Down bills read the strategy's downway: ISFPM computes against the parent
                    // account, any other value against the sub account; the bill id and bill date
                    // are passed in both cases.
                    if (FcaDownWayEnum.ISFPM.getValue().equals(downWay)) {
                        refAmt = AmtCalcHelper.getBillTransDownRefTransAmt(bankAcct, useOrg.getLong("id"), currency.getLong("id"),
                                pkId, transBillDate, strategy);
                    } else {
                        refAmt = AmtCalcHelper.getBillTransDownRefTransAmt(subAcct, useOrg.getLong("id"), currency.getLong("id"),
                                pkId, transBillDate, strategy);
                    }
                }
            }
        }
        getModel().setValue("referamt", refAmt, rowIndex);
    }

    /**
     * 处理来源类型字段
     */
    private void handleSourceType() {
        Object sourceType = getModel().getValue("sourcetype");
        // Generated bills register newentry and copyentry with an empty status list and allow
        // delentry only while saved; other bills tie refreshbalance and the row actions to the
        // saved status and show referamt while saved or submitted.
        if (FcaTransSourceTypeEnum.GENERATE.getValue().equals(sourceType)) {
            TmcViewInputHelper.registerShowingStatus(this.getView(), this.getModel(), new String[]{"newentry", "copyentry"}, "billstatus", new String[0]);
            TmcViewInputHelper.registerShowingStatus(this.getView(), this.getModel(), new String[]{"delentry"}, "billstatus", new String[]{BillStatusEnum.SAVE.getValue()});
        } else {
            TmcViewInputHelper.registerShowingStatus(this.getView(), this.getModel(), new String[]{"refreshbalance", "newentry", "copyentry", "delentry"}, "billstatus", new String[]{BillStatusEnum.SAVE.getValue()});
            TmcViewInputHelper.registerShowingStatus(this.getView(), this.getModel(), new String[]{"referamt"}, "billstatus", new String[]{BillStatusEnum.SAVE.getValue(), BillStatusEnum.SUBMIT.getValue()});
        }
        // Payment result fields are shown only when the bill is audited, paying or paid.
        TmcViewInputHelper.registerShowingStatus(this.getView(), this.getModel(), new String[]{"paystatus", "payuser", "submitpaytime", "payreturninfo", "payreturntime", "paydate"}, "billstatus", new String[]{BillStatusEnum.AUDIT.getValue(), BillStatusEnum.PAYING.getValue(), BillStatusEnum.PAYED.getValue()});
        // Detail rows are locked in discarded, submitted, audited, paying and paid states.
        TmcViewInputHelper.registerDisableStatus(this.getView(), this.getModel(), new String[]{"entrys"}, "billstatus", new String[]{BillStatusEnum.DISCARD.getValue(), BillStatusEnum.SUBMIT.getValue(), BillStatusEnum.AUDIT.getValue(), BillStatusEnum.PAYING.getValue(), BillStatusEnum.PAYED.getValue()});
    }

    /**
     * 处理单据按钮
     */
    private void handleTbmainButton() {
        String billStatus = (String) getModel().getValue("billstatus");
        String[] propNameArr = new String[0];
        Object id = getModel().getValue("id");
        // A saved bill whose id is missing or 0 has not been stored yet, so only save and submit
        // are offered.
        if (BillStatusEnum.SAVE.getValue().equals(billStatus)) {
            if (id != null && (Long) id != 0L) {
                propNameArr = SAVED_BUTTONS;
            } else {
                propNameArr = new String[]{"bar_save", "bar_submit"};
            }
        } else if (BillStatusEnum.SUBMIT.getValue().equals(billStatus)) {
            propNameArr = SUBMITTED_BUTTONS;
        } else if (BillStatusEnum.AUDIT.getValue().equals(billStatus)) {
            propNameArr = AUDITED_BUTTONS;
        } else if (BillStatusEnum.PAYING.getValue().equals(billStatus)) {
            propNameArr = PAYING_BUTTONS;
        } else if (BillStatusEnum.PAYED.getValue().equals(billStatus)) {
            propNameArr = PAID_BUTTONS;
        } else if (BillStatusEnum.DISCARD.getValue().equals(billStatus)) {
            propNameArr = new String[]{"bar_refresh", "barcopy"};
        }
        // Every managed button is shown first and those outside the status list are hidden after,
        // so a button hidden under an earlier status reappears when the new status lists it.
        TmcViewInputHelper.registerVisibleStatus(this.getView(), FcaTransBillProp.TBMAIN_AUTH_BUTTONS, true);
        String[] dePropNames = getDePropNames(propNameArr);
        TmcViewInputHelper.registerVisibleStatus(this.getView(), dePropNames, false);
        this.getView().updateView("tbmain");
    }

    /**
     * Returns the complement: buttons of FcaTransBillProp.TBMAIN_AUTH_BUTTONS that are absent from
     * propNameArr, in their original order. Example: for a new saved bill, every managed button
     * except bar_save and bar_submit is returned for hiding.
     */
    private String[] getDePropNames(String[] propNameArr) {
        List<String> propList = new ArrayList<>();
        Map<String, String> propNameMap = new HashMap<>(propNameArr.length);
        for (String p : propNameArr) {
            propNameMap.put(p, null);
        }
        for (String p : FcaTransBillProp.TBMAIN_AUTH_BUTTONS) {
            if (!propNameMap.containsKey(p)) {
                propList.add(p);
            }
        }
        return propList.toArray(new String[0]);
    }

    /**
     * Opens a new pay channel change bill in a main tab, passing this bill's id and entity name as
     * sourceId and sourceType.
     */
    private void changepay() {
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setCustomParam("sourceId", getModel().getValue("id"));
        showParameter.setCustomParam("sourceType", getModel().getDataEntityType().getName());
        showParameter.setFormId("fca_transchgbill");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setStatus(OperationStatus.ADDNEW);
        this.getView().showForm(showParameter);
    }

    /**
     * Finds bank bills whose sourcebillid is this bill: none gives a tip, one opens read-only,
     * several open a list limited to their ids.
     */
    private void traceBankbill(String sourceBillType) {
        String targetBillType = null;
        if (sourceBillType.equalsIgnoreCase("tracebankupbill")) {
            targetBillType = "bei_banktransupbill";
        } else {
            targetBillType = "bei_banktransdownbill";
        }
        Long billId = (Long) getModel().getValue("id");

        // A bill without an id, or with id 0, cannot have downstream bills.
        if (billId != null && billId != 0) {
            DynamicObjectCollection targetBills = QueryServiceHelper.query(targetBillType, "id",
                    new QFilter[]{new QFilter("sourcebillid", "=", billId)});
            if (targetBills.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("没有生成对应的下游单据。", "TransBillEdit_19", "tmc-fca-formplugin", new Object[0]));
                return;
            }
            if (targetBills.size() == 1) {
                // 直接打开单据
                BillShowParameter showParameter = new BillShowParameter();
                showParameter.setPkId(targetBills.get(0).get("id"));
                showParameter.setFormId(targetBillType);
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameter.setStatus(OperationStatus.VIEW);
                showParameter.setCustomParam("isshowtoolbarap", "no");
                this.getView().showForm(showParameter);
            } else {
                // 构造过滤条件，打开列表
                ListShowParameter showParameter = new ListShowParameter();
                showParameter.setIsolationOrg(false);
                showParameter.setBillFormId(targetBillType);
                List<QFilter> qFilters = new ArrayList<>();
                Set<Object> pks = new HashSet<>(targetBills.size());
                for (DynamicObject targetBill : targetBills) {
                    pks.add(targetBill.get("id"));
                }
                qFilters.add(new QFilter("id", "in", pks));
                showParameter.getListFilterParameter().setQFilters(qFilters);
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameter.setStatus(OperationStatus.VIEW);
                showParameter.setShowFilter(false);
                showParameter.setShowQuickFilter(false);
                showParameter.setCustomParam("isshowtoolbarap", "no");
                // The list receives the matching fca bill entity name under the source parameter.
                showParameter.setCustomParam("source", (sourceBillType.equalsIgnoreCase("tracebankupbill") ? "fca_transupbill" : "fca_transdownbill"));
                this.getView().showForm(showParameter);
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("数据不存在。", "TransBillEdit_18", "tmc-fca-formplugin", new Object[0]));
        }
    }

    /**
     * Finds internal transaction details whose bankcheckflag holds one of this bill's row ids as a
     * string; none gives a tip, one opens read-only, several open a filtered list.
     */
    private void transDetailBill() {
        DynamicObjectCollection entrys = getModel().getEntryEntity("entrys");
        if (entrys == null || entrys.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请填写划拨明细信息。", "TransBillEdit_28", "tmc-fca-formplugin", new Object[0]));
            return;
        }
        List<String> entryIdList = new ArrayList<>(10);
        for (DynamicObject entry : entrys) {
            entryIdList.add(entry.getPkValue().toString());
        }
        DynamicObjectCollection targetBills = QueryServiceHelper.query("ifm_transdetail", "id, bankcheckflag",
                new QFilter[]{new QFilter("bankcheckflag", "in", entryIdList)});
        if (targetBills.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("没有关联的内部交易明细。", "TransBillEdit_29", "tmc-fca-formplugin", new Object[0]));
        } else if (targetBills.size() == 1) {
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setFormId("ifm_transdetail");
            showParameter.setPkId(targetBills.get(0).get("id"));
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setStatus(OperationStatus.VIEW);
            this.getView().showForm(showParameter);
        } else {
            // 构造过滤条件，打开列表
            ListShowParameter parameter = new ListShowParameter();
            parameter.setBillFormId("ifm_transdetail");
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            QFilter filter = new QFilter("bankcheckflag", "in", entryIdList);
            parameter.getListFilterParameter().setFilter(filter);
            this.getView().showForm(parameter);
        }
    }

    private void handleBtnShow() {
        DynamicObject transBill = getModel().getDataEntity();
        String billstatus = transBill.getString("billstatus");
        String voucherStatuses="C,P,D";
        // Voucher buttons are visible only when the bill status is contained in "C,P,D".
        this.getView().setVisible(voucherStatuses.contains(billstatus),VOUCHER_BUTTONS);
    }
    /**
     * 取消支付
     */
    private void cancelPay() {
        String billno = (String) getModel().getValue("billno");
        String entityName = this.getModel().getDataEntityType().getName();
        // Reloads the bill by billno to read isvoucher as saved; when no record is found no prompt
        // appears.
        DynamicObject payObj = QueryServiceHelper.queryOne(entityName,"id,billno,isvoucher,billstatus", new QFilter[]{new QFilter("billno", "=", billno)});
        if (payObj != null) {
            boolean isVoucher = payObj.getBoolean("isvoucher");
            // Both prompts share one callback id that confirmCallBack maps to paycancel; only the
            // wording depends on whether a voucher exists.
            if (isVoucher) {
                this.getView().showConfirm(String.format(ResManager.loadKDString("单据“%s”已生成凭证，是否继续取消付款？", "TransBillEdit_20", "tmc-fca-formplugin", new Object[0]), billno), MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("CONFIRM_CANCELPAY_CALLBACK", this));
            } else {
                this.getView().showConfirm(String.format(ResManager.loadKDString("是否确定取消付款？", "TransBillEdit_21", "tmc-fca-formplugin", new Object[0]), billno), MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("CONFIRM_CANCELPAY_CALLBACK", this));
            }
        }
    }
    /**
     * 刷新母账户可用余额
     */
    private void updateBalance() {
        Long orgId = getPk("company");
        DynamicObject bankAcct = getDynamicObject("accountbank");
        Long currencyId = getPk("currency");
        // beginInit is entered inside try and endInit runs in finally, so the early return,
        // success and failure all leave init mode and repaint balance.
        try {
            getModel().beginInit();
            // Missing company, parent account or currency shows a zero balance.
            if (orgId == null || bankAcct == null || currencyId == null) {
                this.getModel().setValue("balance", BigDecimal.ZERO);
                return;
            }
            // The balance type is the company's FCS application parameter balancevalue.
            String balanceType = SystemParameterHelper.getAppStringParameter(TmcAppEnum.FCS.getId(), orgId, "balancevalue");
            String entityKey = this.getModel().getDataEntity().getDataEntityType().getName();
            Long pkId = this.getModel().getDataEntity().getLong("id");
            BalanceModelService balanceModelService = new BalanceModelService();
            // The running balance of the parent account in that currency is passed with the bill
            // entity and id to AmtCalcHelper.getBalanceModelAmount, whose result is shown as the
            // usable balance.
            BizBalanceModelBean bizBalanceModelBean = balanceModelService.getRunningBalance(balanceType, bankAcct.getLong("id"), currencyId);
            BigDecimal currentBalance = bizBalanceModelBean.getAmount();
            BigDecimal usableBalance = AmtCalcHelper.getBalanceModelAmount(entityKey, bankAcct, currencyId, orgId, pkId, currentBalance);
            this.getModel().setValue("balance", usableBalance);
        } catch (Exception err) {
            // Any failure shows zero and is logged instead of interrupting the form.
            this.getModel().setValue("balance", BigDecimal.ZERO);
            logger.error("母账户可用余额刷新错误", err);
        } finally {
            getModel().endInit();
            this.getView().updateView("balance");
        }
    }

    private DynamicObject getDynamicObject(String key) {
        return (DynamicObject) this.getModel().getValue(key);
    }

    private Long getPk(String key) {
        DynamicObject baseData = getDynamicObject(key);
        // Null when the field is empty; the cast expects a Long primary key.
        return baseData == null ? null : (Long) baseData.getPkValue();
    }

    // 计算各行参考可划拨金额
    private void calcRefTransAmts() {
        DynamicObjectCollection entrys = getModel().getEntryEntity("entrys");
        if (EmptyUtil.isEmpty(entrys)) {
            return;
        }
        for (int i = 0; i < entrys.size(); i++) {
            calcRefTransAmt(i);
        }
    }

    /**
     * Inner accounts whose status is normal or closing; used by the inneracct lookup.
     */
    private QFilter getAccountFilter() {
        QFilter statusFilter = new QFilter("acctstatus", "in", new String[]{"normal", "closing"});
        QFilter acctClassifyFilter = new QFilter("acctclassify", "=", AcctClassifyEnum.INNER_ACCOUNT.getValue());
        return statusFilter.and(acctClassifyFilter);
    }

    /**
     * Same lookup as afterImportData but written through the model: one bank id per row (0 when
     * missing), a single bd_finorginfo query, then country, province and city per row.
     */
    private void setEntryRecBankInfo() {
        DynamicObjectCollection entrys = (DynamicObjectCollection) getModel().getValue("entrys");
        if (entrys == null || entrys.isEmpty()) {
            return;
        }
        List<Long> bankIds = entrys.stream().map(o -> {
            DynamicObject acctBank = o.getDynamicObject("subacct");
            if (acctBank != null) {
                DynamicObject bank = acctBank.getDynamicObject("bank");
                if (bank != null) {
                    return (Long)bank.getPkValue();
                }
            }
            return 0L;
        }).collect(Collectors.toList());
        DynamicObjectCollection banks = QueryServiceHelper.query("bd_finorginfo", "id,bebank.id beBankId,bebank.country.id countryid,bebank.provincetxt,bebank.citytxt", new QFilter[]{new QFilter("id", "in", bankIds)});
        Map<Object, DynamicObject> idMapObject = new HashMap<>(10);
        if (banks != null && !banks.isEmpty()) {
            for (DynamicObject bank : banks) {
                idMapObject.put(bank.get("id"), bank);
            }
        }
        for (DynamicObject entry:entrys){
            DynamicObject subAcct = entry.getDynamicObject("subacct");
            if(subAcct != null){
                DynamicObject bankDo = subAcct.getDynamicObject("bank");
                if (bankDo !=null){
                    DynamicObject bank = idMapObject.get(bankDo.getPkValue());
                    if (bank != null) {
                        // seq is one-based, so seq 1 writes row index 0.
                        int index = entry.getInt("seq");
                        getModel().setValue("entrycountry", bank.getLong("countryid"), index -1);
                        getModel().setValue("entryprovince", bank.get("bebank.provincetxt"), index -1);
                        getModel().setValue("entrycity", bank.get("bebank.citytxt"), index -1);
                    }
                }
            }
        }
    }


    /**
     * True when the source type is anything but manual (ignoring case) and the form was opened
     * without a primary key.
     */
    private boolean isBotpNew() {
        BillShowParameter billShowParameter = (BillShowParameter) this.getView().getFormShowParameter();
        String sourceBillType = (String) getModel().getValue("sourcetype");
        return !sourceBillType.equalsIgnoreCase("manual") && EmptyUtil.isEmpty(billShowParameter.getPkId());
    }

    private List<Long> getAcctBankIds(DynamicObject company, DynamicObject currency) {
        // Parent account candidates: the virtual account filter from AcctGroupRelInnerAcctHelper,
        // not closed or frozen, finorgtype other than 1, holding the currency, and within the
        // company's base data scope for bd_accountbanks.
        QFilter qFilter = AcctGroupRelInnerAcctHelper.virtualAcctQfNew();
        qFilter.and(new QFilter("acctstatus", "not in", new String[]{BankAcctStatusEnum.CLOSED.getValue(), BankAcctStatusEnum.FREEZE.getValue()}));
        qFilter.and(new QFilter("finorgtype", "!=", "1"));
        qFilter.and(new QFilter("currency.fbasedataid.id", "in", currency.getPkValue()));
        qFilter.and(BaseDataServiceHelper.getBaseDataFilter("bd_accountbanks", company.getLong("id")));
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bd_accountbanks", "id", new QFilter[]{qFilter});
        // An empty result gives an empty id list for the accountbank filter.
        if (dynamicObjects.isEmpty()) {
            return new ArrayList<>();
        }
        return dynamicObjects.stream().map(dynamicObject -> dynamicObject.getLong("id")).collect(Collectors.toList());
    }

    /**
     * 是否启用银行账号
     *
     * @return true:启用，false:禁用
     */
    private boolean enableBankAcct() {
        DynamicObject org = (DynamicObject) getModel().getValue("company");
        // Without a company the parent account stays disabled.
        if (org == null) {
            return false;
        }
        return SysParameterHelp.getFcaParameterBoolean(org.getLong("id"), "isunacctgroup");
    }

    /**
     * 初始化母子账户组、母账户、币种
     */
    private void initAcctGroupAndBankAndCur() {
        DynamicObjectCollection acctGroups = getAuthAcctGroup();
        if (acctGroups.isEmpty()) {
            return;
        }
        // Sort order puts the default group first, then newer ones; the first group fills group,
        // parent account and currency.
        this.getModel().setValue("acctgrpid", acctGroups.get(0).get("id"));
        this.getModel().setValue("accountbank", acctGroups.get(0).get("accountbank"));
        this.getModel().setValue("currency", acctGroups.get(0).get("currency"));
        updateAcctBank();

    }

    /**
     * 获取资金组织下已启用的母子账户组
     */
    private DynamicObjectCollection getAuthAcctGroup() {
        DynamicObject comp = (DynamicObject) this.getModel().getValue("company");
        Object compId = comp != null ? comp.getPkValue() : null;
        // No company gives an empty collection, so initialisation stops early.
        if (compId == null) {
            return new DynamicObjectCollection();
        }
        QFilter companyFilter = new QFilter("company", "=", compId);
        QFilter enableFilter = new QFilter("enable", "=", true);
        return QueryServiceHelper.query("fca_acctgroup", "id, accountbank, currency", new QFilter[]{companyFilter, enableFilter}, "isdefault desc, createtime desc");
    }

    /**
     * entry is a field name prefix: "" targets the header fields country, province and city;
     * "entry" targets the row fields entrycountry, entryprovince and entrycity at currentIndex.
     */
    private void initBankInfo(Object bank, String entry, int currentIndex) {
        String countryProp = entry + "country";
        String provinceProp = entry + "province";
        String cityProp = entry + "city";
        // A null bank clears the three fields, on the header or on the row according to the
        // prefix.
        if (bank == null) {
            if (EmptyUtil.isEmpty(entry)) {
                getModel().setValue(countryProp, null);
                getModel().setValue(provinceProp, null);
                getModel().setValue(cityProp, null);
            } else {
                getModel().setValue(countryProp, null, currentIndex);
                getModel().setValue(provinceProp, null, currentIndex);
                getModel().setValue(cityProp, null, currentIndex);
            }
        } else {
            DynamicObject bankDo = (DynamicObject) bank;
            // Loads the bank's country and location text and hands them to setRecBankInfo.
            DynamicObject bankInfo = QueryServiceHelper.queryOne("bd_finorginfo", "bebank.id,bebank.country,bebank.provincetxt,bebank.citytxt", new QFilter[]{new QFilter("id", "=", bankDo.getPkValue())});
            setRecBankInfo(bankInfo, entry, currentIndex);
        }
    }

    private void setRecBankInfo(DynamicObject bankInfo, String entry, int currentIndex) {
        // A missing bd_finorginfo record leaves the fields as they were.
        if (bankInfo != null) {
            String countryProp = entry + "country";
            String provinceProp = entry + "province";
            String cityProp = entry + "city";
            Long country = bankInfo.getLong("bebank.country");
            String provinceTxt = bankInfo.getString("bebank.provincetxt");
            String cityTxt = bankInfo.getString("bebank.citytxt");
            // Header fields are written without a row index, row fields at currentIndex.
            if (EmptyUtil.isEmpty(entry)) {
                getModel().setValue(countryProp, country);
                getModel().setValue(provinceProp, provinceTxt);
                getModel().setValue(cityProp, cityTxt);
            } else {
                this.getModel().setValue(countryProp, country, currentIndex);
                this.getModel().setValue(provinceProp, provinceTxt, currentIndex);
                this.getModel().setValue(cityProp, cityTxt, currentIndex);
            }
        }
    }

}
