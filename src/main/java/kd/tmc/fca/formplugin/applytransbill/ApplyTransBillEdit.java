package kd.tmc.fca.formplugin.applytransbill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.AmountEdit;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.BankAcctStatusEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fca.common.helper.AcctGroupRelInnerAcctHelper;
import kd.tmc.fca.common.helper.TransBillHelper;
import kd.tmc.fca.common.resource.FcaBizResource;
import kd.tmc.fca.common.util.SysParameterHelp;

/**
 * @Description 上划/下拨申请单编辑界面插件.
 */
public class ApplyTransBillEdit extends AbstractBillPlugIn {


    /**
     * 层级更换回调
     */
    public static final String CHANGE_PARENTORG_CALLBACK = "CHANGE_PARENTORG_CALLBACK";
    /**
     * Page-cache key for the parentorg primary key held before an F7 change; it is written next to
     * CHANGE_PARENTORG_CALLBACK and read back by confirmCallBack when the user does not answer
     * Yes.
     */
    public static final String CHANGE_PARENTORG_CALLBACK_OLD = "CHANGE_PARENTORG_CALLBACK_OLD";
    /**
     * 币种更换回调
     */
    public static final String CHANGE_CURRENCY_CALLBACK = "CHANGE_CURRENCY_CALLBACK";
    /**
     * Page-cache key for the currency primary key held before an F7 change; it is the value
     * restored when the currency confirm dialog is not answered Yes.
     */
    public static final String CHANGE_CURRENCY_CALLBACK_OLD = "CHANGE_CURRENCY_CALLBACK_OLD";
    /**
     * 司库更换回调
     */
    public static final String CHANGE_COMPANY_CALLBACK = "CHANGE_COMPANY_CALLBACK";
    /**
     * Page-cache key for the company primary key held before an F7 change; confirmCallBack reads
     * it to restore the company and removes it in both answer branches.
     */
    public static final String CHANGE_COMPANY_CALLBACK_OLD = "CHANGE_COMPANY_CALLBACK_OLD ";

    private static final Log logger = LogFactory.getLog(ApplyTransBillEdit.class);

    /**
     * Installs every F7 filter and select listener of the form. The company, parentOrg and
     * currency locals are read once, when this method runs, and the lambdas below use those
     * objects. The acctgrp filter is the exception for currency: it rereads the currency from the
     * data entity.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("tbmain");
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        String appId = this.getView().getFormShowParameter().getAppId();
        String name = model.getDataEntity().getDataEntityType().getName();
        DynamicObject company = (DynamicObject) this.getModel().getValue("company");
        DynamicObject parentOrg = (DynamicObject) this.getModel().getValue("parentorg");
        DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
        // 司库组织数据范围过滤，根据操作权限过滤
        TmcViewInputHelper.addF7Filter(view, "company", evt -> {
            // Only the organizations the current user is authorized for in this app and entity are
            // offered as company.
            List<Long> authOrgIds = TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(), appId, name, "47156aff000000ac");
            FormShowParameter formShowParam = evt.getFormShowParameter();
            // Registering CHANGE_COMPANY_CALLBACK makes closedCallBack receive the list selection
            // when the F7 closes. This is a second route into the same confirm flow, next to the
            // after-select listener below.
            formShowParam.setCloseCallBack(new CloseCallBack(this, CHANGE_COMPANY_CALLBACK));
            // 过滤条件
            return new QFilter("id", "in", authOrgIds);
        });
        BasedataEdit companyF7 = getView().getControl("company");
        companyF7.addAfterF7SelectListener(afterF7SelectEvent -> {
            Object returnData = afterF7SelectEvent.getInputValue();
            // With no company held, the old key is "", so any non-null selection counts as a
            // change. Example: company 100 is held and the user picks 200, so isChange is true,
            // the cache stores "200" and "100", and the confirm dialog opens. Picking 100 again
            // shows no dialog.
            String pk = company != null ? company.getPkValue().toString() : "";
            boolean isChange = returnData != null && !Objects.equals(returnData.toString(), pk);
            logger.info("isChange:{},returnData:{},pk:{}",
                    isChange, returnData, pk);
            if (isChange) {
                // Both keys must be cached before the dialog opens, because confirmCallBack
                // receives only the callback id and reads the new and old keys back from the page
                // cache.
                this.getPageCache().put(CHANGE_COMPANY_CALLBACK, returnData.toString());
                this.getPageCache().put(CHANGE_COMPANY_CALLBACK_OLD, pk);
                this.showChangeConfirmDialog(CHANGE_COMPANY_CALLBACK);
            }
        });
        // 母账户组织过滤：取司库参与的启用资金组织的创建组织
        BasedataEdit parentOrgF7 = this.getControl("parentorg");
        // Limits the parentorg choices through a custom "range" parameter on the list form instead
        // of a QFilter. The range holds the company of every enabled account group whose entry
        // use-org includes the held company. With no company the range is an empty list, and a
        // parent org shared by several groups appears once per group.
        parentOrgF7.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            param.setCloseCallBack(new CloseCallBack(this, CHANGE_PARENTORG_CALLBACK));
            //查询司库关联的货币资金组织(共享组织)
            DynamicObject[] acctGroups = null;
            if(!EmptyUtil.isEmpty(company)){
                acctGroups = TmcDataServiceHelper.load("fca_acctgroup", "currency,company,bankacct", new QFilter[]{
                        new QFilter("enable", "in", "1"),
                        new QFilter("entrys.e_useorg", "in", company.getLong("id"))});
            }
            List<Long> companyIds = new ArrayList<>();
            if(acctGroups != null){
                for(DynamicObject acctGroup : acctGroups) {
                    companyIds.add(acctGroup.getLong("company.id"));
                }
            }
            // 母账户组织范围
            param.setCustomParam("range", companyIds);
        });
        parentOrgF7.addAfterF7SelectListener(afterF7SelectEvent -> {
            Object returnData = afterF7SelectEvent.getInputValue();
            // Same change test as for company: the selected key is compared with the parentOrg key
            // read at registration, and "" stands for an empty field.
            String pk = parentOrg != null ? parentOrg.getPkValue().toString() : "";
            boolean isChange = returnData != null && !Objects.equals(returnData.toString(), pk);
            logger.info("isChange:{},returnData:{},pk:{}",
                    isChange, returnData, pk);
            if (isChange) {
                this.getPageCache().put(CHANGE_PARENTORG_CALLBACK, returnData.toString());
                this.getPageCache().put(CHANGE_PARENTORG_CALLBACK_OLD, pk);
                this.showChangeConfirmDialog(CHANGE_PARENTORG_CALLBACK);
            }
        });
        // 币种过滤：母账户组织下司库参与的资金组织的币种
        TmcViewInputHelper.addF7Filter(view, "currency", evt -> {
            FormShowParameter formShowParam = evt.getFormShowParameter();
            formShowParam.setCloseCallBack(new CloseCallBack(this, CHANGE_CURRENCY_CALLBACK));
            //查询司库关联的货币资金组织(共享组织)
            DynamicObject[] acctGroups = null;
            if(!EmptyUtil.isEmpty(company)){
                acctGroups = TmcDataServiceHelper.load("fca_acctgroup", "currency,company,bankacct", new QFilter[]{
                        new QFilter("enable", "in", "1"),
                        new QFilter("entrys.e_useorg", "in", company.getLong("id"))});
            }
            List<Long> currencyIds = new ArrayList<>();
            if(acctGroups != null) {
                for (DynamicObject acctGroup : acctGroups) {
                    if (!EmptyUtil.isEmpty(parentOrg) && parentOrg.getLong("id") == acctGroup.getLong("company.id")) {
                        currencyIds.add(acctGroup.getLong("currency.id"));
                    }
                }
            }
            // 过滤条件
            return new QFilter("id", "in", currencyIds);
        });
        BasedataEdit currencyF7 = getView().getControl("currency");
        currencyF7.addAfterF7SelectListener(afterF7SelectEvent -> {
            Object returnData = afterF7SelectEvent.getInputValue();
            // Same change test as for company and parentorg, here against the currency key read at
            // registration.
            String pk = currency != null ? currency.getPkValue().toString() : "";
            boolean isChange = returnData != null && !Objects.equals(returnData.toString(), pk);
            logger.info("isChange:{},returnData:{},pk:{}",
                    isChange, returnData, pk);
            if (isChange) {
                this.getPageCache().put(CHANGE_CURRENCY_CALLBACK, returnData.toString());
                this.getPageCache().put(CHANGE_CURRENCY_CALLBACK_OLD, pk);
                this.showChangeConfirmDialog(CHANGE_CURRENCY_CALLBACK);
            }
        });

        BasedataEdit subAcctF7 = this.getControl("subacct");
        // Sub-account candidates come from loadAcctGroup(false). That call applies the header,
        // use-org and closed/frozen rules but neither the direction rule nor the default-group
        // rule. setQFilters puts the two filters below in place of the list's filters, unlike the
        // acctgrp F7, which appends to them.
        subAcctF7.addBeforeF7SelectListener( beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            List<Map<String, Object>> acctGroupList = loadAcctGroup(false);
            List<Long> subAcctIds = new ArrayList<>();
            List<QFilter> qFilters = new ArrayList<>();
            // Each row map holds one "subacct" entry, so this loop only picks that value out. A
            // sub-account found in several groups is added once per group.
            for (Map<String, Object> map : acctGroupList) {
                for (Map.Entry<String, Object> data : map.entrySet()) {
                    if(data.getKey().equals("subacct")){
                        subAcctIds.add((Long) data.getValue());
                    }
                }
            }
            QFilter idFilter = new QFilter("id", "in", subAcctIds);
            qFilters.add(new QFilter("acctstatus", "not in",
                    new String[]{BankAcctStatusEnum.CLOSED.getValue(), BankAcctStatusEnum.FREEZE.getValue()}));
            qFilters.add(idFilter);
            // 过滤
            showParameter.getListFilterParameter().setQFilters(qFilters);
        });

        BasedataEdit accountGroupF7 = this.getControl("acctgrp");
        // Opening the account-group list requires a sub-account on the current row, a company and
        // a parentOrg; without any of them, a tip is shown and the F7 is cancelled. The appended
        // filters keep only enabled groups owned by parentOrg, in the header currency, that contain
        // this sub-account and list the company as a use org.
        accountGroupF7.addBeforeF7SelectListener( beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            List<QFilter> qFilterList = new ArrayList<>(16);
            int currentRowIndex = this.getModel().getEntryCurrentRowIndex("entrys");
            DynamicObject subAcct = (DynamicObject) this.getModel().getValue("subacct",currentRowIndex);
            if (null == subAcct) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择子账户银行账号。", "ApplyTransBillEdit_0", "tmc-fca-formplugin", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            if (null == parentOrg || null == company) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择母账户资金组织。", "ApplyTransBillEdit_1", "tmc-fca-formplugin", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            qFilterList.add(new QFilter("entrys.bankacct.id", "=", subAcct.getLong("id")));
            qFilterList.add(new QFilter("currency.id", "=", model.getDataEntity().getLong("currency.id")));
            qFilterList.add(new QFilter("entrys.e_useorg.id", "=", company.getLong("id")));
            qFilterList.add(new QFilter("enable", "in", "1"));
            qFilterList.add(new QFilter("company", "=", parentOrg.getPkValue()));
            showParameter.getListFilterParameter().getQFilters().addAll(qFilterList);
        });

        // After a group is chosen, the current row's pbankacct is taken from that group's
        // accountbank. A null selection, or an id with no matching group, clears pbankacct, so the
        // row does not keep a parent account from an earlier group.
        accountGroupF7.addAfterF7SelectListener(afterF7SelectEvent -> {
            Object returnData = afterF7SelectEvent.getInputValue();
            int currentRowIndex = this.getModel().getEntryCurrentRowIndex("entrys");
            logger.info("returnData:{},currentRowIndex:{}", returnData, currentRowIndex);
            DynamicObject acctGroup = null;
            if (returnData != null) {
                acctGroup = QueryServiceHelper.queryOne("fca_acctgroup",
                        "accountbank", new QFilter[]{new QFilter("id", "=", Long.valueOf(returnData.toString()))});
            }
            if (acctGroup != null) {
                this.getModel().setValue("pbankacct", acctGroup.get("accountbank"), currentRowIndex);
            } else {
                this.getModel().setValue("pbankacct",  null, currentRowIndex);
            }
        });


    }

    /**
     * Only push operations that have parameters, whose key does not end in "_nofrdcheck" and whose
     * targetbill is fca_transupbill or fca_transdownbill are checked here. Every other operation
     * passes unchanged.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {

        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        String type = op.getType();
        Map<String, Object> parameter = op.getParameter();
        String entityId = this.getView().getFormShowParameter().getFormId();
        // 下推操作，且操作标识不以"_nofrdcheck"结尾
        if ("push".equalsIgnoreCase(type) && EmptyUtil.isNoEmpty(parameter)
                && !operateKey.endsWith("_nofrdcheck")) {
            String targetBill = (String) parameter.get("targetbill");
            if ("fca_transupbill".equalsIgnoreCase(targetBill) || "fca_transdownbill".equalsIgnoreCase(targetBill)) {
                //判断如果不是已审核的单据，不能下推
                DynamicObject[] selectedObj = BusinessDataServiceHelper.load(entityId, "billstatus, entrys.pbankacct, entrys.subacct, entrys.isgeneratebill", new QFilter[]{new QFilter("id", "=", this.getModel().getDataEntity().getPkValue())});
                for(DynamicObject data : selectedObj){
                    // 单据未审核，不允许下推
                    if (!BillStatusEnum.AUDIT.getValue().equals(data.getString("billstatus"))) {
                        this.getView().showTipNotification(ResManager.loadKDString("单据需已审核，才允许下推。", "ApplyTransBillEdit_2", "tmc-fca-formplugin", new Object[0]));
                        args.setCancel(true);
                    }
                    // 上划申请、下拨申请，分录母账户、子账户不能为“已销户”或“冻结”
                    DynamicObjectCollection entries = data.getDynamicObjectCollection("entrys");
                    // Per-entry rules: a closed parent account or a closed sub-account blocks both
                    // bill kinds. A frozen parent account blocks only fca_applytransdownbill, and
                    // a frozen sub-account blocks only fca_applytransupbill. A missing account
                    // yields status "" and passes every check.
                    for(DynamicObject obj : entries){
                        DynamicObject pAccount = obj.getDynamicObject("pbankacct");
                        String pAccountStatus = "";
                        if(pAccount != null) {
                            pAccountStatus = pAccount.getString("acctstatus");
                        }
                        String subAccountStatus = "";
                        DynamicObject subAccount = obj.getDynamicObject("subacct");
                        if(subAccount != null) {
                            subAccountStatus = subAccount.getString("acctstatus");
                        }
                        // 上划申请、下拨申请单的母账户
                        if(StringUtils.equals(pAccountStatus, BankAcctStatusEnum.CLOSED.getValue())){
                            if(StringUtils.equals("fca_applytransupbill", entityId)){
                                this.getView().showTipNotification(String.format(ResManager.loadKDString("母账户%s当前账户状态为已销户，" +
                                                "无法发起上划处理，请确认后再操作。",
                                        "ApplyTransBillList_2", "tmc-fca-formplugin", new Object[0]),
                                        pAccount == null? "" : pAccount.getString("bankaccountnumber")));
                            }
                            if(StringUtils.equals("fca_applytransdownbill", entityId)){
                                this.getView().showTipNotification(String.format(ResManager.loadKDString("母账户%s当前账户状态为已销户，" +
                                                "无法发起下拨处理，请确认后再操作。",
                                        "ApplyTransBillList_3", "tmc-fca-formplugin", new Object[0]),
                                        pAccount == null? "" : pAccount.getString("bankaccountnumber")));
                            }
                            args.setCancel(true);
                        }

                        // A frozen parent account matters only for the down-transfer application.
                        // On an up-transfer bill it passes.
                        if (StringUtils.equals(pAccountStatus, BankAcctStatusEnum.FREEZE.getValue()) && StringUtils.equals("fca_applytransdownbill", entityId)) {
                            this.getView().showTipNotification(String.format(ResManager.loadKDString("母账户“%1$s”的账户状态为“冻结”，无法发起下拨处理，请确认后再操作。",
                                    "ApplyTransBillList_6", "tmc-fca-formplugin", new Object[0]),
                                    pAccount == null? "" : pAccount.getString("bankaccountnumber")));
                            args.setCancel(true);
                        }
                        // 上划申请、下拨申请单的子账户
                        if(StringUtils.equals(subAccountStatus, BankAcctStatusEnum.CLOSED.getValue())){
                            if(StringUtils.equals("fca_applytransupbill", entityId)){
                                this.getView().showTipNotification(String.format(ResManager.loadKDString("子账户%s当前账户状态为已销户，" +
                                                "无法发起上划处理，请确认后再操作。",
                                        "ApplyTransBillList_4", "tmc-fca-formplugin", new Object[0]),
                                        subAccount == null ? "" : subAccount.getString("bankaccountnumber")));
                            }
                            if(StringUtils.equals("fca_applytransdownbill", entityId)){
                                this.getView().showTipNotification(String.format(ResManager.loadKDString("子账户%s当前账户状态为已销户，" +
                                                "无法发起下拨处理，请确认后再操作。",
                                        "ApplyTransBillList_5", "tmc-fca-formplugin", new Object[0]),
                                        subAccount == null ? "" : subAccount.getString("bankaccountnumber")));
                            }
                            args.setCancel(true);
                        }

                        // A frozen sub-account matters only for the up-transfer application. On a
                        // down-transfer bill it passes.
                        if (StringUtils.equals(subAccountStatus, BankAcctStatusEnum.FREEZE.getValue()) && StringUtils.equals("fca_applytransupbill", entityId)) {
                            this.getView().showTipNotification(String.format(ResManager.loadKDString("子账户“%s”当前账户状态为冻结，无法发起上划处理，请确认后再操作。",
                                    "ApplyTransBillList_7", "tmc-fca-formplugin", new Object[0]),
                                    subAccount == null? "" : subAccount.getString("bankaccountnumber")));
                            args.setCancel(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * For a new bill, the creator is set to the current user and initCompany runs the full
     * cascade, which can already fill the entry grid. transdate is copied from bizdate only when
     * it is still empty, so a preset transdate is kept.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.getModel().setValue("createuser", RequestContext.get().getCurrUserId());

        // 初始化资金组织
        this.initCompany();
        if(null == this.getModel().getValue("transdate")){
            this.getModel().setValue("transdate", this.getModel().getValue("bizdate"));
        }
    }


    /**
     * Runs on every data bind in a fixed order: transamt must-input first, then the audit-flow
     * amount defaults, then the inner-account refresh for saved bills.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.initFieldStatus();
        this.loadFields();
        this.setSubInnerAcctOnLoad();
    }

    /**
     * A copy takes the current user as creator, so getRecTransApplyBill, which filters by
     * createuser, counts the copy as this user's bill.
     */
    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        this.getModel().setValue("createuser", RequestContext.get().getCurrUserId());
    }

    /**
     * Only the first entry of the change set is handled, and its row index is what subAcctChange
     * uses for entry fields.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        ChangeData[] valSet = e.getChangeSet();
        Object propValue = valSet[0].getNewValue();
        IDataModel model = this.getModel();
        Date currentDate = DateUtils.getCurrentDate();
        int rowIndex = valSet[0].getRowIndex();
        switch (propName) {
            // 单据日期变更
            case "bizdate":
                // 选择的单据日期不能晚于当前日期
                if (!EmptyUtil.isEmpty(propValue)) {
                    Date bizDate = (Date) propValue;
                    // A bizdate later than the current date is rejected: a tip is shown and
                    // bizdate is cleared. transdate is then filled from bizdate only when empty,
                    // which can copy the cleared null.
                    if (bizDate.after(currentDate)) {
                        this.getView().showTipNotification(new FcaBizResource().getTipBizdate());
                        model.setValue("bizdate", null);
                    }
                }
                if(null == this.getModel().getValue("transdate")){
                    this.getModel().setValue("transdate", this.getModel().getValue("bizdate"));
                }
                break;
            case "parentorg":
            case "currency":
                // Only clearing parentorg or currency resets the grid here. The grid is emptied
                // and newentry leaves one blank row. A new non-empty value reaches the grid
                // through the confirm flow and parentOrgChange or loadTransDetails instead.
                if (EmptyUtil.isEmpty(propValue)) {
                    // 清空分录后新增一行
                    this.getModel().deleteEntryData("entrys");
                    this.getView().invokeOperation("newentry");
                }
                break;
            case "applyamt":
                // Every applyamt edit recomputes the header amount. Row deletion does the same in
                // afterDeleteRow.
                this.calApplySumAmt();
                break;
            case "subacct":
                // The new sub-account and its row index drive the group, parent-account and
                // inner-account defaults of that row.
                this.subAcctChange(propValue, rowIndex);
                break;
            default:
                break;
        }

    }

    /**
     * Handles the close of the three F7 lists registered with a CloseCallBack. An empty selection,
     * such as a cancelled list, does nothing. Otherwise the first selected row's primary key and
     * the key currently in the model are cached, and the same confirm dialog as in the
     * after-select listeners is shown.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if (StringUtils.equals(actionId, CHANGE_COMPANY_CALLBACK)) {
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            DynamicObject company = (DynamicObject) this.getModel().getValue("company");
            if (EmptyUtil.isNoEmpty(returnData)) {
                ListSelectedRow selectedRow = returnData.get(0);
                Object pk = selectedRow.getPrimaryKeyValue();
                String pkOld = company != null ? company.getPkValue().toString() : "";
                if (pk.toString().equals(pkOld)) {
                    return;
                }
                this.getPageCache().put(CHANGE_COMPANY_CALLBACK, pk.toString());
                this.getPageCache().put(CHANGE_COMPANY_CALLBACK_OLD, pkOld);
                this.showChangeConfirmDialog(CHANGE_COMPANY_CALLBACK);
            }
        } else if (StringUtils.equals(actionId, CHANGE_PARENTORG_CALLBACK)) {
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            DynamicObject parentOrg = (DynamicObject) this.getModel().getValue("parentorg");
            if (EmptyUtil.isNoEmpty(returnData)) {
                ListSelectedRow selectedRow = returnData.get(0);
                Object pk = selectedRow.getPrimaryKeyValue();
                String pkOld = parentOrg != null ? parentOrg.getPkValue().toString() : "";
                if (pk.toString().equals(pkOld)) {
                    return;
                }
                this.getPageCache().put(CHANGE_PARENTORG_CALLBACK, pk.toString());
                this.getPageCache().put(CHANGE_PARENTORG_CALLBACK_OLD, pkOld);
                this.showChangeConfirmDialog(CHANGE_PARENTORG_CALLBACK);
            }
        } else if (StringUtils.equals(actionId, CHANGE_CURRENCY_CALLBACK)) {
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
            if (EmptyUtil.isNoEmpty(returnData)) {
                ListSelectedRow selectedRow = returnData.get(0);
                Object pk = selectedRow.getPrimaryKeyValue();
                String pkOld = currency != null ? currency.getPkValue().toString() : "";
                if (pk.toString().equals(pkOld)) {
                    return;
                }
                this.getPageCache().put(CHANGE_CURRENCY_CALLBACK, pk.toString());
                this.getPageCache().put(CHANGE_CURRENCY_CALLBACK_OLD, pkOld);
                this.showChangeConfirmDialog(CHANGE_CURRENCY_CALLBACK);
            }
        }
    }


    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        // Keeps amount equal to the sum of the remaining rows after a row is removed.
        this.calApplySumAmt();
    }


    /**
     * On Yes, the new key is read from the cache, both keys are removed, the field is set, and the
     * cascade reruns from the changed field. company runs companyChange (parentorg, currency,
     * entries), parentorg runs parentOrgChange (currency, entries), and currency only reloads the
     * entries. Any other answer writes the cached old key back. Both keys are removed in either
     * branch, so a later dialog does not reuse them.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        IPageCache pageCache = this.getPageCache();
        if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            if (callBackId.equals(CHANGE_COMPANY_CALLBACK)) {
                String pk = this.getPageCache().get(CHANGE_COMPANY_CALLBACK);
                logger.info("pk:{}", pk);
                this.getPageCache().remove(CHANGE_COMPANY_CALLBACK);
                this.getPageCache().remove(CHANGE_COMPANY_CALLBACK_OLD);
                this.getModel().setValue("company", pk);
                this.companyChange();
            }
            if (callBackId.equals(CHANGE_PARENTORG_CALLBACK)) {
                String pk = this.getPageCache().get(CHANGE_PARENTORG_CALLBACK);
                this.getPageCache().remove(CHANGE_PARENTORG_CALLBACK);
                this.getPageCache().remove(CHANGE_PARENTORG_CALLBACK_OLD);
                this.getModel().setValue("parentorg", pk);
                this.parentOrgChange();
            }
            if (callBackId.equals(CHANGE_CURRENCY_CALLBACK)) {
                String pk = this.getPageCache().get(CHANGE_CURRENCY_CALLBACK);
                this.getPageCache().remove(CHANGE_CURRENCY_CALLBACK);
                this.getPageCache().remove(CHANGE_CURRENCY_CALLBACK_OLD);
                this.getModel().setValue("currency", pk);
                String name = this.getModel().getDataEntity().getDataEntityType().getName();
                // On a down-transfer bill that has a source bill type, a currency change keeps the
                // rows and only clears subacct, acctgrp and pbankacct on each of them instead of
                // rebuilding the grid.
                if("fca_applytransdownbill".equals(name) && StringUtils.isNotBlank(this.getModel().getValue("sourcebilltype"))){
                    DynamicObjectCollection entry = (DynamicObjectCollection) this.getModel().getValue("entrys");
                    for(int i = 0; i < entry.size(); i++){
                        this.getModel().setValue("subacct", null, i);
                        this.getModel().setValue("acctgrp", null, i);
                        this.getModel().setValue("pbankacct", null, i);
                    }
                    return;
                }
                this.loadTransDetails();
            }
        } else {
            // Declining restores the key that was held before the F7 choice. The cascade is not
            // rerun, so the other header fields and the entries stay as they were.
            if (callBackId.equals(CHANGE_COMPANY_CALLBACK)) {
                String oldPk = this.getPageCache().get(CHANGE_COMPANY_CALLBACK_OLD);
                logger.info("oldPk:{}", oldPk);
                this.getModel().setValue("company", oldPk);
                pageCache.remove(CHANGE_COMPANY_CALLBACK_OLD);
                pageCache.remove(CHANGE_COMPANY_CALLBACK);
            }
            if (callBackId.equals(CHANGE_PARENTORG_CALLBACK)) {
                String oldPk = this.getPageCache().get(CHANGE_PARENTORG_CALLBACK_OLD);
                logger.info("oldPk:{}", oldPk);
                this.getModel().setValue("parentorg", oldPk);
                pageCache.remove(CHANGE_PARENTORG_CALLBACK_OLD);
                pageCache.remove(CHANGE_PARENTORG_CALLBACK);
            }
            if (callBackId.equals(CHANGE_CURRENCY_CALLBACK)) {
                String oldPk = this.getPageCache().get(CHANGE_CURRENCY_CALLBACK_OLD);
                logger.info("oldPk:{}", oldPk);
                this.getModel().setValue("currency", oldPk);
                this.getPageCache().remove(CHANGE_CURRENCY_CALLBACK_OLD);
                this.getPageCache().remove(CHANGE_CURRENCY_CALLBACK);
            }
        }
    }


    /**
     * 初始化资金组织
     */
    private void initCompany() {
        // An existing company is kept. Otherwise the current permitted org is taken, and if it is
        // not the login org, the company of this user's latest bill of the same entity is
        // preferred when one exists. Example: login org 5 and permitted org 8 lead to the latest
        // bill's company, or to 8 when there is no such bill. companyChange always runs
        // afterwards.
        String appId = this.getView().getFormShowParameter().getAppId();
        IDataModel model = this.getModel();
        String entityName = model.getDataEntityType().getName();
        Long loginOrgId = RequestContext.get().getOrgId();
        DynamicObject company = (DynamicObject) model.getValue("company");
        // 如果资金组织为空
        if (EmptyUtil.isEmpty(company)) {
            // 先取 当前登录组织,在权限范围内
            DynamicObject currentOrg = TmcOrgDataHelper.getCurrentPermOrg(appId, entityName, "47156aff000000ac");
            // 获取成功，且不是登录组织，则取 最近操作人的单据 继续判断
            if (loginOrgId != currentOrg.getLong("id")) {
                // Only "company" is selected for this lookup, so only that property can be read
                // from the returned bill.
                DynamicObject transApplyBill = this.getRecTransApplyBill("company");
                // 是最近操作人的单据
                if (null != transApplyBill) {
                    currentOrg = transApplyBill.getDynamicObject("company");
                }
            }
            model.setValue("company", currentOrg);
        }
        this.companyChange();
    }

    /**
     * 资金组织变更
     */
    private void companyChange() {
        IDataModel model = this.getModel();
        DynamicObject company = (DynamicObject) model.getValue("company");
        if (EmptyUtil.isEmpty(company)) {
            return;
        }
        // 参与范围包含“司库”
        DynamicObjectCollection acctGroups = QueryServiceHelper.query("fca_acctgroup", "company",
                new QFilter[]{new QFilter("enable", "in", "1"), new QFilter("entrys.e_useorg", "in", company.getLong("id"))}, "isdefault desc");
        // Groups arrive ordered by isdefault desc, and distinct keeps the first occurrence, so
        // parent orgs of default groups come first. Example: group A (parent 10, not default) and
        // group B (parent 11, default) give [11, 10]. With two candidates, the parentorg of this
        // user's latest bill for the same company wins, else 11.
        List<Long> parentOrg = acctGroups.stream().map(o -> o.getLong("company")).distinct().collect(Collectors.toList());
        // 只存在一个母账户资金组织
        if (parentOrg.size() == 1) {
            model.setValue("parentorg", parentOrg.get(0));
        } else if (parentOrg.size() > 1) { // 存在多个，过滤最近登录人的单据
            QFilter companyFilter = new QFilter("company", "=", company.getLong("id"));
            DynamicObject applyTransBill = this.getRecTransApplyBill("parentorg", companyFilter);
            if (null != applyTransBill) {
                model.setValue("parentorg", applyTransBill.getDynamicObject("parentorg").getPkValue());
            } else {
                model.setValue("parentorg", parentOrg.get(0));
            }
        } else {
            // With no enabled account group for the company, parentorg is cleared, and parentOrgChange
            // then clears the currency as well.
            model.setValue("parentorg", null);
        }
        this.parentOrgChange();
    }

    /**
     * 母账户组织层级变更
     */
    private void parentOrgChange() {
        // Picks the currency from the distinct currencies of enabled groups that belong to
        // parentorg and list the company as a use org. One currency is taken directly. With
        // several, the user's latest bill with the same company and parentorg decides, else the
        // first. With none, or with company or parentorg empty, the currency is cleared.
        IDataModel model = this.getModel();
        DynamicObject company = (DynamicObject) this.getModel().getValue("company");
        DynamicObject parentOrg = (DynamicObject) this.getModel().getValue("parentorg");
        if (!EmptyUtil.isEmpty(company) && !EmptyUtil.isEmpty(parentOrg)) {
            DynamicObject[] acctGroups = TmcDataServiceHelper.load("fca_acctgroup", "currency,company,bankacct", new QFilter[]{
                    new QFilter("enable", "in", "1"),
                    new QFilter("entrys.e_useorg", "in", company.getLong("id")),
                    new QFilter("company", "in", parentOrg.getLong("id"))});
            List<DynamicObject> currencys = Arrays.stream(acctGroups).map(o -> o.getDynamicObject("currency")).distinct().collect(Collectors.toList());
            if (currencys.size() == 1) {
                model.setValue("currency", currencys.get(0).getPkValue());
            } else if (currencys.size() > 1) {
                String selectProps = "company,currency,parentorg";
                QFilter companyFilter = new QFilter("company", "=", company.getLong("id"));
                QFilter parentOrgFilter = new QFilter("parentorg", "=", parentOrg.getLong("id"));
                DynamicObject recTransApplyBill = this.getRecTransApplyBill(selectProps, companyFilter, parentOrgFilter);
                if (null != recTransApplyBill) {
                    model.setValue("currency", recTransApplyBill.getDynamicObject("currency").getPkValue());
                } else {
                    model.setValue("currency", currencys.get(0).getPkValue());
                }
            } else{
                model.setValue("currency", null);
            }
        } else {
            model.setValue("currency", null);
        }
        String name = model.getDataEntity().getDataEntityType().getName();
        // A down-transfer bill with a source bill type keeps its rows. Only acctgrp and pbankacct
        // are cleared on each row, and subacct stays; every other bill has its grid rebuilt by
        // loadTransDetails.
        if("fca_applytransdownbill".equals(name) && StringUtils.isNotBlank(this.getModel().getValue("sourcebilltype"))){
            DynamicObjectCollection entry = (DynamicObjectCollection) this.getModel().getValue("entrys");
            for(int i = 0; i < entry.size(); i++){
                this.getModel().setValue("acctgrp", null, i);
                this.getModel().setValue("pbankacct", null, i);
            }
            return;
        }
        this.loadTransDetails();
    }

    /**
     * 查询当前用户最近创建的单据，如果有，则取第一个，可能为null
     *
     * @param selectProperties 查询属性
     * @param filters          其它单据过滤条件
     * @return 最近操作人操作的上一张单据
     */
    private DynamicObject getRecTransApplyBill(String selectProperties, QFilter... filters) {
        // Adds a createuser filter for the current user to the caller's filters and loads at most
        // one bill of this form's entity, newest createtime first. The result is null when the
        // user has no matching bill. Only selectProperties are loaded, so callers may read only
        // those fields.
        DynamicObject transApplyBill = null;
        QFilter userFilter = new QFilter("createuser", "=", RequestContext.get().getCurrUserId());
        List<QFilter> filterList = new ArrayList<>(Arrays.asList(filters));
        filterList.add(userFilter);
        // 根据操作人和 其它单据过滤条件
        DynamicObject[] transApplyBills = TmcDataServiceHelper.load(this.getModel().getDataEntityType().getName(),
                selectProperties, filterList.toArray(new QFilter[0]), "createtime desc", 1);
        if (transApplyBills.length == 1) {
            transApplyBill = transApplyBills[0];
        }
        return transApplyBill;
    }

    private void initFieldStatus() {
        // transamt is required only when the form was opened with the custom parameter SCENE equal
        // to "AUDITFLOW". Any other scene, or none, leaves it optional.
        Object scene = this.getView().getFormShowParameter().getCustomParam("SCENE");
        AmountEdit transAmtEdit = this.getControl("transamt");
        transAmtEdit.setMustInput(scene != null && scene.equals("AUDITFLOW"));
    }

    /**
     * 加载归集账户资金明细分录
     */
    private void loadTransDetails() {
        // 重置单据分录
        DynamicObject org = (DynamicObject) this.getModel().getValue("company");
        // The company's defaultentry parameter decides how the grid is rebuilt; the existing rows
        // are always dropped first. With true, one row per qualifying sub-account comes from
        // loadAcctGroup(true) and the amount is recomputed. With false, a single blank row is
        // added.
        boolean isAdd = SysParameterHelp.getFcaParameterBoolean(org.getLong("id"), "defaultentry");
        this.getModel().deleteEntryData("entrys");
        if (isAdd) {
            TmcViewInputHelper.batchFillEntity("entrys", (AbstractFormDataModel) this.getModel(), this.loadAcctGroup(true));
            this.calApplySumAmt();
        } else {
            this.getView().invokeOperation("newentry");
        }
    }

    /**
     * 加载归集账户资金组织明细分录
     */
    private List<Map<String, Object>> loadAcctGroup(boolean isLoad) {
        //返回对象
        List<Map<String, Object>> transBillDetails = new ArrayList<>();
        // Returns row maps for the entry grid (isLoad true) or for the sub-account F7 candidate
        // list (isLoad false). With company, parentorg or currency empty, the list is empty.
        // Account groups are those owned by parentorg, in the header currency and enabled, ordered
        // by entry bank account.
        IDataModel model = this.getModel();
        String name = model.getDataEntity().getDataEntityType().getName();
        DynamicObject company = (DynamicObject) this.getModel().getValue("company");
        DynamicObject parentOrg = (DynamicObject) this.getModel().getValue("parentorg");
        DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
        if (!EmptyUtil.isEmpty(company) && !EmptyUtil.isEmpty(parentOrg) && !EmptyUtil.isEmpty(currency)) {
            //母账户创建组织
            QFilter compFilter = new QFilter("company", "in",  parentOrg.getPkValue());
            //母帐户币种
            QFilter currFilter = new QFilter("currency", "in",  currency.getPkValue());
            //启用
            QFilter enableFilter = new QFilter("enable", "in", "1");

            //查询母账户组织、币种下启用的资金组织
            DynamicObject[] acctGroups = TmcDataServiceHelper.load("fca_acctgroup",
                    "accountbank, entrys.bankacct, entrys.inneracct, entrys.e_useorg, currency, company, isdefault, entrys.id", new QFilter[]{
                            compFilter, currFilter, enableFilter }
                    , "entrys.bankacct asc");
            // 缓存 子账户id:默认资金组织id集合
            HashMap<Long, Set<Object>> defaultGroupIdsBySubAcct = new HashMap<>(16);
            // First pass: for default groups only, maps each sub-account id to the set of default
            // group ids containing it. Example: account 7 in default groups 1 and 3 gives {7: {1,
            // 3}}. When isLoad is true, an account is not recorded if its accttype is "in" on a
            // down-transfer bill or "out" on an up-transfer bill, as in the second pass.
            for(DynamicObject acctGroup : acctGroups){
                // 资金组织id
                long pk = acctGroup.getLong("id");
                if(acctGroup.getBoolean("isdefault")){
                    // 分录
                    DynamicObjectCollection sonGroups = acctGroup.getDynamicObjectCollection("entrys");
                    for(DynamicObject sonGroup : sonGroups){
                        // 银行账户
                        DynamicObject bankAcct = sonGroup.getDynamicObject("bankacct");
                        // && binds tighter than ||, so with isLoad false every non-null account is
                        // recorded, and with isLoad true both accttype tests must pass.
                        if(bankAcct != null && (!isLoad || (!"fca_applytransdownbill".equals(name) || !"in".equals(bankAcct.getString("accttype"))) &&
                                (!"fca_applytransupbill".equals(name) || !"out".equals(bankAcct.getString("accttype"))))){
                            // 在map中没有的就放入
                            defaultGroupIdsBySubAcct.computeIfAbsent(sonGroup.getDynamicObject("bankacct").getLong("id"), k -> new HashSet<>());
                            // 在map中已经有的就添加
                            defaultGroupIdsBySubAcct.computeIfPresent(sonGroup.getDynamicObject("bankacct").getLong("id"), (k, v) -> {
                                v.add(pk);
                                return v;
                            });
                        }
                    }
                }
            }

            // 遍历
            for (DynamicObject acctGroup : acctGroups) {
                // 填充内部户
                AcctGroupRelInnerAcctHelper.fillInnerAccounts(acctGroup);
                // 分录
                DynamicObjectCollection sonGroups = acctGroup.getDynamicObjectCollection("entrys");
                // Second pass builds one row per qualifying group entry. Each skip below is a
                // separate rule, and the order of the checks does not change the result.
                for(DynamicObject sonGroup : sonGroups) {
                    // 银行账户
                    DynamicObject bankAcct = sonGroup.getDynamicObject("bankacct");
                    // 共享范围
                    DynamicObject useOrg = sonGroup.getDynamicObject("e_useorg");
                    // 保证数据完整性
                    if (bankAcct == null || useOrg == null) {
                        continue;
                    }
                    // 过滤掉当前类型反向的银行账户类型
                    if (isLoad && (("fca_applytransdownbill".equals(name) && "in".equals(bankAcct.getString("accttype")))
                            || ("fca_applytransupbill".equals(name) && "out".equals(bankAcct.getString("accttype"))))) {
                        continue;
                    }
                    // 以子账户id为key，可能为null
                    Set<Object> defaultGroupIdSet = defaultGroupIdsBySubAcct.get(sonGroup.getDynamicObject("bankacct").getLong("id"));
                    // 子账户存在默认资金组织时，只加载默认资金组织中的子账户
                    if (isLoad && defaultGroupIdSet != null && !defaultGroupIdSet.isEmpty() && !defaultGroupIdSet.contains(acctGroup.getLong("id"))) {
                        continue;
                    }
                    // 过滤已销户、冻结子账户
                    String acctStatus = sonGroup.getString("bankacct.acctstatus");
                    // Closed and frozen sub-accounts are never offered, in either mode.
                    if (BankAcctStatusEnum.CLOSED.getValue().equals(acctStatus) ||
                            BankAcctStatusEnum.FREEZE.getValue().equals(acctStatus)) {
                        continue;
                    }
                    // 只加载共享范围是当前资金组织的子账户
                    if (useOrg.getLong("id") != company.getLong("id")) {
                        continue;
                    }
                    // The keys are entry field names of this form, and the sub-account F7 reads
                    // only "subacct".
                    Map<String, Object> dataMap = new HashMap<>(6);
                    dataMap.put("subacct", sonGroup.getLong("bankacct.id"));
                    dataMap.put("pbankacct", acctGroup.getLong("accountbank.id"));
                    dataMap.put("inneracct", sonGroup.getLong("inneracct.id"));
                    dataMap.put("acctgrp", acctGroup.getLong("id"));
                    transBillDetails.add(dataMap);
                }
            }
        }
        return transBillDetails;
    }

    /**
     * 计算申请总金额
     */
    private void calApplySumAmt() {
        IDataModel model = this.getModel();
        DynamicObjectCollection entityList = model.getEntryEntity("entrys");
        // Null rows are filtered out and the reduction starts from zero, so an empty grid gives 0.
        // Example: rows with applyamt 100 and 250.50 give amount 350.50.
        BigDecimal transApplySumAmt = entityList.stream().filter(Objects::nonNull)
                .map(o -> o.getBigDecimal("applyamt"))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        model.setValue("amount", transApplySumAmt);
    }

    private void subAcctChange(Object propValue, int rowIndex) {
        // When a sub-account is set and company, parentorg and currency are all present, the row
        // gets the single matching account group and its parent account, then an inner account.
        // Clearing the sub-account, or a missing header field, clears all three row fields.
        DynamicObject parentOrg = (DynamicObject) this.getModel().getValue("parentorg");
        DynamicObject company = (DynamicObject) this.getModel().getValue("company");
        DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
        // 子账户变更，赋值归集账户资金组织
        if (EmptyUtil.isNoEmpty(propValue) && parentOrg != null && company != null && currency != null) {
            DynamicObject subAcct = (DynamicObject) propValue;
            List<QFilter> qFilterList = new ArrayList<>(16);
            qFilterList.add(new QFilter("entrys.bankacct.id", "=", subAcct.getLong("id")));
            qFilterList.add(new QFilter("entrys.e_useorg.id", "=", company.getLong("id")));
            qFilterList.add(new QFilter("currency.id", "=", currency.getLong("id")));
            qFilterList.add(new QFilter("enable", "in", "1"));
            qFilterList.add(new QFilter("company", "=", parentOrg.getPkValue()));
            DynamicObjectCollection acctGroups = QueryServiceHelper.query("fca_acctgroup",
                    "id,accountbank", qFilterList.toArray(new QFilter[0]));
            // Group ids are counted distinctly, so repeated result rows for the same group count
            // once. Only a single unambiguous group is written; with none or several, acctgrp and
            // pbankacct keep their current values.
            if (acctGroups.stream().map(a -> a.get("id")).distinct().count() == 1) {
                DynamicObject acctGroup = acctGroups.get(0);
                // The old inner account is dropped here; the lookup below sets the new one, or
                // null.
                this.getModel().setValue("inneracct", null, rowIndex);
                this.getModel().setValue("pbankacct", acctGroup.get("accountbank"), rowIndex);
                this.getModel().setValue("acctgrp", acctGroup.getLong("id"), rowIndex);
            }

            // 赋值内部户
            Set<Object> bankAccountIds = new HashSet<>(1);
            bankAccountIds.add(subAcct.getPkValue());
            Map<Object, Map<Object, DynamicObject>> orgInnerAccountMap = TransBillHelper.getInnerAccount(bankAccountIds);
            // Inner accounts are looked up per "parentOrgId_companyId" and then per sub-account
            // id. Example: parentorg 10 and company 20 give the key "10_20".
            String key = parentOrg.getPkValue().toString().concat("_").concat(company.getPkValue().toString());
            if (orgInnerAccountMap.containsKey(key)) {
                DynamicObject innerAccount = orgInnerAccountMap.get(key).get(subAcct.getPkValue());
                if(innerAccount != null) {
                    // An inner account is kept only if its multi-select currency ids
                    // (fbasedataid_id) contain the header currency. Otherwise the row gets no
                    // inner account.
                    DynamicObjectCollection currencies = innerAccount.getDynamicObjectCollection("currency");
                    List<Object> currencyIdList = currencies.stream().map(c -> c.get("fbasedataid_id")).collect(Collectors.toList());
                    if (!currencyIdList.contains(currency.getPkValue())) {
                        innerAccount = null;
                    }
                }
                this.getModel().setValue("inneracct", innerAccount, rowIndex);
            } else {
                this.getModel().setValue("inneracct", null, rowIndex);
            }
        } else {
            this.getModel().setValue("acctgrp", null,rowIndex);
            this.getModel().setValue("inneracct", null,rowIndex);
            this.getModel().setValue("pbankacct", null,rowIndex);
        }
    }

    /**
     * 重新设置内部户，已保存单据才处理
     */
    private void setSubInnerAcctOnLoad() {
        // Only bills in saved status are refreshed. Every row with a sub-account has its inner
        // account recomputed from a single TransBillHelper lookup, using the same key and currency
        // rule as subAcctChange; rows without a match are cleared.
        if(BillStatusEnum.SAVE.getValue().equals(this.getModel().getValue("billstatus"))) {
            DynamicObjectCollection entries = this.getModel().getEntryEntity("entrys");
            Set<Object> bankAccountIds = entries.stream().filter(d -> d.get("subacct") != null)
                    .map(r -> r.getDynamicObject("subacct").getPkValue()).collect(Collectors.toSet());
            DynamicObject parentOrg = (DynamicObject) this.getModel().getValue("parentorg");
            DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
            DynamicObject company = (DynamicObject) this.getModel().getValue("company");
            if (parentOrg == null || currency == null || company == null) {
                // With any header field empty, the stored inner accounts are left as loaded.
                return;
            }
            String key = parentOrg.getPkValue().toString().concat("_").concat(company.getPkValue().toString());
            // 赋值 内部账户
            Map<Object, Map<Object, DynamicObject>> orgInnerAccountMap = TransBillHelper.getInnerAccount(bankAccountIds);
            // The row writes happen between beginInit and endInit as model initialization rather
            // than as user edits, and updateView then refreshes the entry grid on screen.
            this.getModel().beginInit();
            for (int i = 0; i < entries.size(); i++) {
                DynamicObject subAcct = (DynamicObject) this.getModel().getValue("subacct", i);
                if (subAcct != null && orgInnerAccountMap.containsKey(key)) {
                    DynamicObject innerAccount = orgInnerAccountMap.get(key).get(subAcct.getPkValue());
                    if(innerAccount != null) {
                        DynamicObjectCollection currencies = innerAccount.getDynamicObjectCollection("currency");
                        List<Object> currencyIdList = currencies.stream().map(c -> c.get("fbasedataid_id")).collect(Collectors.toList());
                        if (!currencyIdList.contains(currency.getPkValue())) {
                            innerAccount = null;
                        }
                    }
                    this.getModel().setValue("inneracct", innerAccount, i);
                } else {
                    this.getModel().setValue("inneracct", null,  i);
                }
            }
            this.getModel().endInit();
            this.getView().updateView("entrys");
        }
    }

    /**
     * 资金组织、母账户层级、币种 修改后，弹出确认框
     *
     * @param key 回调标识
     */
    private void showChangeConfirmDialog(String key) {
        // The callback id passed as key lets confirmCallBack tell which of the three fields the
        // answer belongs to.
        ConfirmCallBackListener listener = new ConfirmCallBackListener(key, this);
        this.getView().showConfirm(new FcaBizResource().getTipConfirm(), MessageBoxOptions.YesNo, ConfirmTypes.Default, listener);
    }

    //不同场景下控制字段是否必录
    private void loadFields(){
        // In the AUDITFLOW scene, applyamt becomes mandatory, and each row whose transamt is null
        // or zero takes its applyamt as transamt. Example: applyamt 500 with transamt 0 becomes
        // transamt 500, while a row with transamt 300 is left alone.
        Object scene = this.getView().getFormShowParameter().getCustomParam("SCENE");
        DynamicObject appTransBill = this.getModel().getDataEntity();
        if ("AUDITFLOW".equals(scene)) {
            AmountEdit amtControl = this.getControl("applyamt");
            amtControl.setMustInput(true);
            DynamicObjectCollection entrys = appTransBill.getDynamicObjectCollection("entrys");
            int len = entrys.size();
            for (int i = 0; i < len; i++) {
                BigDecimal transAmt = entrys.get(i).getBigDecimal("transamt");
                if(null == transAmt || transAmt.compareTo(Constants.ZERO) == 0){
                    this.getModel().setValue("transamt", entrys.get(i).getBigDecimal("applyamt"), i);
                }
            }
        }
    }
}
