/*
 * Tests the TransBillEdit form plugin by opening its bills in a FormView test harness and acting
 * on them the way a user would. Each test clicks buttons, opens and picks F7 lookups, edits fields
 * and answers confirms. It then checks the model values, the enabled and visible maps, the tips
 * and errors, the forms shown and the operations recorded by OperationServiceHelper. Two bill
 * entities are covered: the up bill and the down bill. The bill() helper writes stored bills
 * straight into DataStore, and open() loads them. setUp runs before every test and clears the
 * recorded operation log, so executed() only sees what the current test did.
 */
package kd.tmc.fca.formplugin.transbill;

import static kd.tmc.fca.example.SampleData.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.tmc.fbp.common.param.ParamMap;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.service.model.BalanceModelService;

/**
 * Every test builds its own views; only billNo is shared between tests.
 */
class TransBillEditTest {
    private static final String UP = "fca_transupbill";
    private static final String DOWN = "fca_transdownbill";
    /**
     * Id of a USD bank account of HEAD. setUp gives it a CNY balance of 7000 and a USD balance of
     * zero, and group 502 uses it as its parent account.
     */
    private static final long HEAD_USD = 405L;
    /**
     * This counter is never reset, so bill numbers keep rising across all tests in the run and no
     * two stored bills share a number.
     */
    private static int billNo;

    @BeforeEach
    void setUp() {
        // The fixtures below are stored after seed(), so they are added on top of whatever it
        // saved.
        seed();
        // Without this the log would keep entries from earlier tests, and assertions such as
        // assertNull(executed()) would fail.
        OperationServiceHelper.getExecuted().clear();
        account(HEAD_USD, "N405", HEAD, BANK, USD, "isopenbank", true);
        // fieldChangesCascade reads these two balances back after it switches the down bill to
        // this account and then to USD.
        BalanceModelService.setBalance(HEAD_USD, CNY, new BigDecimal("7000"));
        BalanceModelService.setBalance(HEAD_USD, USD, BigDecimal.ZERO);
        // No sub account is stored for group 502, so choosing it leaves the sub account lookup
        // empty.
        save("fca_acctgroup", 502L, "name", "G2", "company", HEAD, "currency", USD, "accountbank", HEAD_USD, "enable", true);
    }

    /**
     * Packs key/value pairs into an array, so that bill() can take a header array and any number
     * of row arrays.
     */
    private static Object[] o(Object... kv) {
        return kv;
    }

    /**
     * Pairs go key at even index, value at the next odd index; an odd-length array fails on kv[i +
     * 1]. Later pairs overwrite earlier ones, which is how callers override defaults.
     */
    private static void set(DynamicObject obj, Object[] kv) {
        for (int i = 0; i < kv.length; i += 2) {
            obj.set((String) kv[i], kv[i + 1]);
        }
    }

    /** A stored bill of the group: header values, then one row per array (defaults: east, 100, bei). */
    private static long bill(String entity, String status, Object[] head, Object[]... rows) {
        // applyDefaults runs before any set call, so the explicit values below and the caller's
        // head pairs take priority over the entity defaults.
        DynamicObject b = new DynamicObject(DynamicObjectType.of(entity));
        AbstractFormDataModel.applyDefaults(b);
        set(b, o("billno", "T" + ++billNo, "billstatus", status, "acctgrpid", GROUP, "accountbank", PARENT_ACCT, "currency", CNY));
        set(b, head);
        // Each rows array adds one entry row, and passing no arrays stores a bill with no rows.
        // For example, o("transamt", 50) keeps sub account, use org and channel at their defaults
        // and changes only the amount.
        for (Object[] r : rows) {
            DynamicObject row = b.getDynamicObjectCollection("entrys").addNew();
            AbstractFormDataModel.applyDefaults(row);
            set(row, o("subacct", EAST_ACCT, "e_useorg", EAST, "transamt", 100, "paychanel", "bei"));
            set(row, r);
        }
        // The returned id is the primary key that open() later passes to setPkId.
        return DataStore.save(b).getLong("id");
    }

    /**
     * With a null pk the view opens a new, unsaved bill.
     */
    private static FormView open(String entity, Object pk) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(entity);
        p.setPkId(pk);
        return FormView.open(p, new TransBillEdit());
    }

    /**
     * Reference values are unwrapped to their primary key, so assertions can compare them directly
     * with ids such as GROUP.
     */
    private static Object get(FormView v, String key) {
        Object value = v.getModel().getValue(key);
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    private static Object get(FormView v, String key, int row) {
        Object value = v.getModel().getValue(key, row);
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    private static void select(FormView v, int... rows) {
        v.<EntryGrid>getControl("entrys").selectRows(rows);
    }

    /**
     * Throws if no form was shown, because the index would be -1; callers only use it after an
     * action that opens a form.
     */
    private static FormShowParameter lastShown(FormView v) {
        return v.shownForms.get(v.shownForms.size() - 1);
    }

    /**
     * Returns the most recent recorded operation, or null when none ran since setUp. Index 0 holds
     * the operation key, 1 the entity, 2 the pk array and 3 the OperateOption.
     */
    private static Object[] executed() {
        List<Object[]> all = OperationServiceHelper.getExecuted();
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    /**
     * Reads an option variable that the plugin attached to the last operation, such as the pay
     * date or the discard reason.
     */
    private static String variable(Object[] executed, String name) {
        return ((OperateOption) executed[3]).getVariableValue(name);
    }

    /**
     * Lists the keys of operations invoked through the view, in call order, so tests can check
     * that "refresh" comes after an action.
     */
    private static List<String> ops(FormView v) {
        return v.operations.stream().map(op -> (String) op[0]).toList();
    }

    /**
     * Adds one row and picks the sub account into row 0, which triggers the row cascade that later
     * assertions rely on.
     */
    private static FormView withRow(String entity, long subAcct) {
        FormView v = open(entity, null);
        v.click("newentry");
        v.pickF7(v.openF7("subacct", 0), subAcct);
        return v;
    }

    @Test
    void newBillTakesTheDefaultGroupAndItsParentAccount() {
        FormView v = open(UP, null);
        assertEquals(List.of(GROUP, PARENT_ACCT, CNY, BANK, 301L, "上海", "上海市"),
                List.of(get(v, "acctgrpid"), get(v, "accountbank"), get(v, "currency"), get(v, "bank"), get(v, "country"), get(v, "province"), get(v, "city")));
        Date created = (Date) v.getModel().getValue("createtime");
        // The bill date is the creation time with its time of day removed.
        assertEquals(DateUtils.truncateDate(created), v.getModel().getValue("transbilldate"));
        assertFalse(v.enabled.get("accountbank"));
        // Filling these defaults must not mark the model as changed.
        assertFalse(v.getModel().getDataChanged());

        // Once this parameter is true, the parent account on a down bill becomes editable and the
        // balance shows 1000000.
        SystemParamServiceHelper.setParameter("fca", HEAD, "isunacctgroup", true);
        assertTrue(open(DOWN, null).enabled.get("accountbank"));
        assertEquals(0, new BigDecimal("1000000").compareTo((BigDecimal) get(open(DOWN, null), "balance")));
    }

    @Test
    void lookupsOfferWhatTheHeaderAllows() {
        // The grant for EAST does not widen the company lookup, which still offers only HEAD.
        PermissionServiceHelper.grant(USER, UP, "47150e89000000ac", EAST);
        // Group 503 belongs to SOUTH, so the group lookup below does not offer it.
        save("fca_acctgroup", 503L, "company", SOUTH, "enable", true);
        FormView v = open(UP, null);
        assertEquals(List.of(HEAD), v.candidates(v.openF7("company", 0)));
        ListShowParameter groups = v.openF7("acctgrpid", 0);
        assertEquals(List.of(GROUP, 502L), v.candidates(groups));
        // A close callback is needed because picking a group leads to the confirm tested in
        // groupChangeAsksThenClearsOrRestores.
        assertNotNull(groups.getCloseCallBack());

        v.click("newentry");
        assertNull(v.openF7("inneracct", 0));
        assertNull(v.openF7("e_useorg", 0));
        // With no sub account chosen yet, both lookups are refused, and each refusal leaves one
        // tip or one error.
        assertEquals(2, v.tips.size() + v.errors.size());
        assertEquals(List.of(EAST_ACCT, SOUTH_ACCT), v.candidates(v.openF7("subacct", 0)));
        assertTrue(v.openF7("subacct", 0).isMultiSelect());
        v.pickF7(v.openF7("subacct", 0), EAST_ACCT);
        assertEquals(List.of(EAST), v.candidates(v.openF7("e_useorg", 0)));
        assertEquals(List.of(EAST_INNER), v.candidates(v.openF7("inneracct", 0)));
        // Once EAST_ACCT is picked, row 0's sub account lookup offers only that account.
        assertEquals(List.of(EAST_ACCT), v.candidates(v.openF7("subacct", 0)));
        // A row with no currency refuses the inner account lookup, so the currency is restored
        // before the next step.
        v.typeF7("currency", 0, null);
        assertNull(v.openF7("inneracct", 0));
        v.typeF7("currency", 0, CNY);

        DynamicObject south = DataStore.load("bd_accountbanks", SOUTH_ACCT);
        south.set("acctstatus", "freeze");
        DataStore.save(south);
        // A frozen account is left out, and with source type "generate" the lookup becomes single
        // select.
        v.getModel().setValue("sourcetype", "generate");
        v.click("newentry");
        ListShowParameter sub = v.openF7("subacct", 1);
        assertEquals(List.of(EAST_ACCT), v.candidates(sub));
        assertFalse(sub.isMultiSelect());

        // With this parameter on, the closed account 406 and the virtual account 407 are not
        // offered, which leaves only PARENT_ACCT.
        SystemParamServiceHelper.setParameter("fca", HEAD, "isunacctgroup", true);
        account(406L, "N406", HEAD, BANK, CNY, "acctstatus", "closed");
        account(407L, "N407", HEAD, BANK, CNY, "isvirtual", true);
        FormView w = open(UP, null);
        assertEquals(List.of(PARENT_ACCT), w.candidates(w.openF7("accountbank", 0)));
        w.getModel().setValue("currency", null);
        // Clearing currency refuses the parent account lookup, and clearing company refuses the
        // group lookup; each adds one tip.
        assertNull(w.openF7("accountbank", 0));
        w.getModel().setValue("company", null);
        assertNull(w.openF7("acctgrpid", 0));
        assertEquals(2, w.tips.size());
    }

    @Test
    void groupChangeAsksThenClearsOrRestores() {
        // Picking the group already held asks nothing. Picking another group asks once. No
        // restores the old group and keeps the row's sub account. Yes switches the parent account
        // and currency to those of group 502, keeps the one row and clears its sub account.
        FormView v = withRow(UP, EAST_ACCT);
        v.pickF7(v.openF7("acctgrpid", 0), GROUP);
        assertTrue(v.confirms.isEmpty(), "the group already held asks nothing");
        v.pickF7(v.openF7("acctgrpid", 0), 502L);
        assertEquals(1, v.confirms.size());
        v.answer(MessageBoxResult.No);
        assertEquals(List.of(GROUP, EAST_ACCT), List.of(get(v, "acctgrpid"), get(v, "subacct", 0)));
        v.pickF7(v.openF7("acctgrpid", 0), 502L);
        v.answer(MessageBoxResult.Yes);
        assertEquals(List.of(502L, HEAD_USD, USD), List.of(get(v, "acctgrpid"), get(v, "accountbank"), get(v, "currency")));
        assertEquals(1, v.getModel().getEntryEntity("entrys").size());
        assertNull(get(v, "subacct", 0));
        assertEquals(List.of(), v.candidates(v.openF7("subacct", 0)), "a group with no sub accounts offers none");

        FormView t = open(UP, null);
        // Typing the group into the field goes through the same confirm, and answering No restores
        // all three header values.
        t.typeF7("acctgrpid", 0, 502L);
        assertEquals(1, t.confirms.size());
        t.answer(MessageBoxResult.No);
        assertEquals(List.of(GROUP, PARENT_ACCT, CNY), List.of(get(t, "acctgrpid"), get(t, "accountbank"), get(t, "currency")));
    }

    @Test
    void eachActSeesTheGroupHeld() {
        // Group 503 is a copy of GROUP owned by SOUTH, so after Yes the use org lookup shows that
        // the row follows the group now held.
        RequestContext.get().setOrgId(SOUTH);
        FormView v = open(UP, null);
        DynamicObject group = DataStore.load("fca_acctgroup", GROUP);
        group.set("id", 503L);
        group.set("company", SOUTH);
        DataStore.save(group);
        v.typeF7("acctgrpid", 0, 503L);
        v.answer(MessageBoxResult.Yes);
        v.typeF7("subacct", 0, EAST_ACCT);
        assertEquals(List.of(EAST), v.candidates(v.openF7("e_useorg", 0)));
        // Typing the group that is already held does not ask again.
        v.typeF7("acctgrpid", 0, 503L);
        assertTrue(v.confirms.isEmpty(), "the group held asks nothing");
    }

    @Test
    void subAccountsPickedAtOnceFillOneRowEach() {
        FormView v = open(UP, null);
        v.click("newentry");
        // A multi-select pick of two accounts fills row 0 and adds row 1. Row 1 takes SOUTH as
        // company and use org, "counter" as channel and 50000 as its reference amount.
        v.pickF7(v.openF7("subacct", 0), EAST_ACCT, SOUTH_ACCT);
        assertEquals(List.of(EAST_ACCT, SOUTH_ACCT), List.of(get(v, "subacct", 0), get(v, "subacct", 1)));
        assertEquals(List.of(SOUTH, SOUTH, "上海市", "counter"),
                List.of(get(v, "subacct_company", 1), get(v, "e_useorg", 1), get(v, "entrycity", 1), get(v, "paychanel", 1)));
        assertEquals(0, new BigDecimal("50000").compareTo((BigDecimal) get(v, "referamt", 1)));
    }

    @Test
    void fieldChangesCascade() {
        // Picking EAST_ACCT fills company, use org, location, channel "online" and a reference
        // amount of 300000.
        FormView v = withRow(UP, EAST_ACCT);
        assertEquals(List.of(EAST, EAST, 301L, "上海市", "online"),
                List.of(get(v, "subacct_company", 0), get(v, "e_useorg", 0), get(v, "entrycountry", 0), get(v, "entrycity", 0), get(v, "paychanel", 0)));
        assertEquals(0, new BigDecimal("300000").compareTo((BigDecimal) get(v, "referamt", 0)));
        v.typeF7("inneracct", 0, EAST_INNER);
        assertEquals(EAST_INNER, get(v, "inneracctbank", 0));
        // Changing the use org to SOUTH makes the reference amount zero, because no strategy
        // exists for that org.
        v.getModel().setValue("e_useorg", SOUTH, 0);
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) get(v, "referamt", 0)), "no strategy for that use org");
        // With one row, the header amount equals that row's amount: 250.
        v.getModel().setValue("transamt", new BigDecimal("250"), 0);
        assertEquals(0, new BigDecimal("250").compareTo((BigDecimal) get(v, "amount")));
        // Clearing the sub account also clears the company, use org and city that were derived
        // from it.
        v.getModel().setValue("subacct", null, 0);
        assertEquals(Arrays.asList(null, null, null), Arrays.asList(get(v, "subacct_company", 0), get(v, "e_useorg", 0), get(v, "entrycity", 0)));

        FormView d = withRow(DOWN, SOUTH_ACCT);
        assertEquals("bei", get(d, "paychanel", 0));
        // Switching the down bill to HEAD_USD sets the row channel to "online". The balance
        // becomes 7000, the CNY balance from setUp, because the currency is still CNY; switching
        // to USD gives the zero balance.
        d.getModel().setValue("accountbank", HEAD_USD);
        assertEquals("online", get(d, "paychanel", 0));
        assertEquals(0, new BigDecimal("7000").compareTo((BigDecimal) get(d, "balance")));
        d.getModel().setValue("currency", USD);
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) get(d, "balance")));
    }

    @Test
    void rowsNeedAParentAccountAndKeepTotals() {
        FormView v = open(UP, null);
        // A bill with no parent account refuses a new row and leaves one tip.
        v.getModel().setValue("accountbank", null);
        v.click("newentry");
        assertEquals(0, v.getModel().getEntryEntity("entrys").size());
        assertEquals(1, v.tips.size());

        FormView d = withRow(DOWN, SOUTH_ACCT);
        d.getModel().setValue("transamt", new BigDecimal("40"), 0);
        // The new row takes the default channel "bei", and the count becomes 2.
        d.click("newentry");
        assertEquals(List.of("bei", 2), List.of(get(d, "paychanel", 1), get(d, "transcount")));
        select(d, 0);
        // Deleting row 0, which holds 40, leaves one row and a total of 0, so the remaining new
        // row carries no amount.
        d.click("delentry");
        assertEquals(List.of(1, 0), List.of(d.getModel().getEntryEntity("entrys").size(), ((BigDecimal) get(d, "amount")).intValue()));
        assertEquals(1, get(d, "transcount"));
    }

    @Test
    void savedBillIsBoundByStatus() {
        // An audited bill with a normal row of 100 and a discarded row of 50. Only the first row
        // is counted: count 1 and footer "100.00".
        long id = bill(UP, "C", o(), o(), o("subacct", SOUTH_ACCT, "e_useorg", SOUTH, "transamt", 50, "state", "discard"));
        FormView v = open(UP, id);
        assertEquals(List.of(1, "100.00"), List.of(get(v, "transcount"), v.<EntryGrid>getControl("entrys").getFloatButtomData().get("transamt")));
        // Only the discarded row's amount cell gets an entry, and it is disabled; row 0 has no
        // entry at all.
        assertFalse(v.enabled.get("transamt#1"));
        assertNull(v.enabled.get("transamt#0"));
        assertFalse(v.enabled.get("company") || v.enabled.get("currency") || v.enabled.get("entrys"));
        assertTrue(v.visible.get("generatevoucher") && v.visible.get("paystatus") && v.visible.get("barpayconfirm"));
        assertFalse(v.visible.get("referamt") || v.visible.get("newentry") || v.visible.get("bar_save"));
        assertFalse(v.getModel().getDataChanged());

        // A saved draft down bill from "generate" shows the full 1000000 as balance and as
        // reference amount. A new down bill shows 999900, which is 1000000 minus the stored bill's
        // default row of 100.
        long id2 = bill(DOWN, "A", o("sourcetype", "generate"), o());
        FormView s = open(DOWN, id2);
        assertEquals(List.of("上海市", "上海市"), List.of(get(s, "city"), get(s, "entrycity", 0)));
        assertTrue(s.visible.get("delentry"));
        assertFalse(s.visible.get("newentry"));
        assertEquals(0, new BigDecimal("1000000").compareTo((BigDecimal) get(s, "referamt", 0)));
        assertEquals(0, new BigDecimal("1000000").compareTo((BigDecimal) get(s, "balance")));
        assertEquals(0, new BigDecimal("999900").compareTo((BigDecimal) get(open(DOWN, null), "balance")));

        FormView n = withRow(UP, EAST_ACCT);
        n.getModel().setValue("transamt", new BigDecimal("20000"), 0);
        // Saving and reopening must show the same reference amount as the unsaved bill, 300000.
        n.click("bar_save");
        FormView saved = open(UP, n.getModel().getDataEntity().getPkValue());
        assertEquals(0, new BigDecimal("300000").compareTo((BigDecimal) get(saved, "referamt", 0)), "a saved up bill shows the balance, as a new one does");
    }

    @Test
    void payConfirmDirectOrThroughThePayDateDialog() {
        // A submitted bill ("B") is refused with one error, and no dialog opens and no operation
        // runs.
        FormView s = open(UP, bill(UP, "B", o(), o()));
        s.click("barpayconfirm");
        assertEquals(1, s.errors.size());
        assertTrue(s.shownForms.isEmpty() && OperationServiceHelper.getExecuted().isEmpty());

        FormView v = open(UP, bill(UP, "C", o(), o()));
        v.click("barpayconfirm");
        assertEquals("fca_transpaydlg", lastShown(v).getFormId());
        ParamMap data = new ParamMap();
        data.put("payDate", new GregorianCalendar(2024, 0, 31).getTime());
        // Closing the dialog runs barpayconfirm with the chosen day as an eight-digit
        // year-month-day string, and a refresh follows.
        v.close(lastShown(v), data);
        assertEquals(List.of("barpayconfirm", "20240131"), List.of(executed()[0], variable(executed(), "paydate")));
        assertEquals(List.of("barpayconfirm", "refresh"), ops(v));

        // A row that already has a trade date, and a bill with source type "paypassive", both skip
        // the dialog and run the operation at once.
        for (FormView w : List.of(open(UP, bill(UP, "C", o(), o("acttradedate", new Date()))), open(UP, bill(UP, "C", o("sourcetype", "paypassive"), o())))) {
            w.click("barpayconfirm");
            assertTrue(w.shownForms.isEmpty());
            assertEquals("barpayconfirm", executed()[0]);
        }
    }

    @Test
    void discardDetailSendsReasonAndRowsThenRefreshes() {
        long id = bill(UP, "C", o(), o(), o("paystatus", "payfail"));
        FormView v = open(UP, id);
        // The selected indexes reach the operation joined by commas as "0,1", together with the
        // reason from the dialog; a refresh follows.
        select(v, 0, 1);
        v.click("bardiscarddetail");
        assertEquals("fca_transdiscarddlg", lastShown(v).getFormId());
        ParamMap data = new ParamMap();
        data.put("reason", "wrong account");
        v.close(lastShown(v), data);
        assertEquals(List.of("discarddetail", "0,1", "wrong account"), List.of(executed()[0], variable(executed(), "discardIndex"), variable(executed(), "reason")));
        assertTrue(ops(v).lastIndexOf("refresh") > ops(v).indexOf("discarddetail"));
    }

    @Test
    void changePayChannelOpensAChangeBill() {
        long id = bill(UP, "C", o(), o());
        FormView v = open(UP, id);
        // The operation receives the bill's entity and pk, and the change bill form then opens
        // with the source id and type as custom parameters.
        v.click("barchangepaytype2");
        assertEquals(List.of("changepaychannel", UP, id), List.of(executed()[0], executed()[1], ((Object[]) executed()[2])[0]));
        assertEquals(List.of("fca_transchgbill", id, UP), List.of(lastShown(v).getFormId(), lastShown(v).getCustomParam("sourceId"), lastShown(v).getCustomParam("sourceType")));
    }

    @Test
    void discardNeedsMatchFlagAndPayBeiALiveUnpaidBeiRow() {
        // Match flag "1" blocks discard with an error. None of the rows is a live, unpaid "bei"
        // row (they are paid, discarded and online), so pay bei only tips. Neither action runs an
        // operation.
        FormView v = open(UP, bill(UP, "A", o("matchflag", "1"), o("paystatus", "paysuccess"), o("state", "discard"), o("paychanel", "online")));
        v.click("bardiscard");
        v.click("barpaybei");
        assertEquals(1, v.errors.size());
        assertEquals(1, v.tips.size());
        assertNull(executed());

        // An unmatched bill with one plain "bei" row lets both actions run with no message.
        FormView w = open(UP, bill(UP, "A", o(), o("paystatus", "paysuccess"), o()));
        w.click("bardiscard");
        assertEquals("discard", executed()[0]);
        w.click("barpaybei");
        assertEquals("barpaybei", executed()[0]);
        assertTrue(w.errors.isEmpty() && w.tips.isEmpty());
    }

    @Test
    void payCancelAndStatusConfirmsRunTheirOperations() {
        // When the bill has a voucher, the confirm wording differs from the plain wording shown
        // for the bill below.
        FormView v = open(UP, bill(UP, "D", o("isvoucher", true), o()));
        v.click("barpaycancel");
        assertTrue(((String) v.confirms.get(0)[0]).contains("已生成凭证"));
        v.answer(MessageBoxResult.Yes);
        assertEquals("paycancel", executed()[0]);
        FormView w = open(UP, bill(UP, "D", o(), o()));
        w.click("barpaycancel");
        assertEquals("是否确定取消付款？", w.confirms.get(0)[0]);
        // Answering No runs nothing, so the count stays at the single operation from the first
        // bill.
        w.answer(MessageBoxResult.No);
        assertEquals(1, OperationServiceHelper.getExecuted().size());
        // A confirm raised with only the "barpaycancel" callback id still runs the operation when
        // answered Yes, so the callback id alone chooses the action.
        w.showConfirm("?", MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("barpaycancel", null));
        w.answer(MessageBoxResult.Yes);
        assertEquals(List.of(2, "paycancel"), List.of(OperationServiceHelper.getExecuted().size(), executed()[0]));

        FormView c = open(UP, bill(UP, "C", o(), o()));
        // Unaudit moves the status from C to B and unsubmit from B to A, and each operation is
        // followed by a refresh.
        c.click("bar_unaudit");
        c.answer(MessageBoxResult.Yes);
        assertEquals("B", get(c, "billstatus"));
        c.click("bar_unsubmit");
        c.answer(MessageBoxResult.Yes);
        assertEquals("A", get(c, "billstatus"));
        assertEquals(List.of("unaudit", "refresh", "unsubmit", "refresh"), ops(c));
    }

    @Test
    void traceBankBillsTipOneOrList() {
        // With no bank bill there is one tip. With one match the bill opens, and with two a list
        // opens filtered by the source. The down trace with a single match opens it, and no new
        // tip is added.
        long id = bill(UP, "D", o(), o());
        FormView v = open(UP, id);
        v.click("tracebankupbill");
        assertEquals(1, v.tips.size());
        save("bei_banktransupbill", 901L, "billno", "BU1", "sourcebillid", id);
        v.click("tracebankupbill");
        assertEquals(List.of("bei_banktransupbill", 901L), List.of(lastShown(v).getFormId(), ((BillShowParameter) lastShown(v)).getPkId()));
        save("bei_banktransupbill", 902L, "billno", "BU2", "sourcebillid", id);
        v.click("tracebankupbill");
        ListShowParameter list = (ListShowParameter) lastShown(v);
        assertEquals(List.of("bei_banktransupbill", UP), List.of(list.getBillFormId(), list.getCustomParam("source")));
        save("bei_banktransdownbill", 903L, "billno", "BD1", "sourcebillid", id);
        v.click("tracebankdownbill");
        assertEquals(903L, ((BillShowParameter) lastShown(v)).getPkId());
        assertEquals(1, v.tips.size());

        // A new, unsaved bill only tips and opens nothing.
        FormView n = open(UP, null);
        n.click("tracebankdownbill");
        assertEquals(1, n.tips.size());
        assertTrue(n.shownForms.isEmpty());
    }

    @Test
    void trackInnerDetailTipOneOrList() {
        // The operation is recorded even when nothing is found, which leaves one tip.
        long id = bill(UP, "D", o(), o(), o());
        FormView v = open(UP, id);
        v.click("trackinnerdetail");
        assertEquals(List.of("trackinnerdetail", 1), List.of(executed()[0], v.tips.size()));
        String row0 = v.getModel().getEntryEntity("entrys").get(0).getPkValue().toString();
        String row1 = v.getModel().getEntryEntity("entrys").get(1).getPkValue().toString();
        // Inner details are matched by bankcheckflag against the row pk as a string, so record 913
        // with "999" is never counted. One match opens the bill, and two open a list.
        save("ifm_transdetail", 911L, "billno", "T1", "bankcheckflag", row0);
        save("ifm_transdetail", 913L, "billno", "T3", "bankcheckflag", "999");
        v.click("trackinnerdetail");
        assertEquals(911L, ((BillShowParameter) lastShown(v)).getPkId());
        save("ifm_transdetail", 912L, "billno", "T2", "bankcheckflag", row1);
        v.click("trackinnerdetail");
        assertEquals("ifm_transdetail", ((ListShowParameter) lastShown(v)).getBillFormId());
        assertEquals(1, v.tips.size());
    }

    @Test
    void operationsReloadAndSetTheToolbarByStatus() {
        // Each step reloads the view and resets the toolbar for the new status. After audit the
        // stored status is C and the last operation is a refresh.
        FormView v = withRow(UP, EAST_ACCT);
        v.click("bar_save");
        assertTrue(v.visible.get("bar_del") && v.visible.get("bardiscard"));
        v.click("bar_submit");
        assertTrue(v.visible.get("bar_audit") && !v.visible.get("bar_submit"));
        v.click("bar_audit");
        assertEquals(List.of("C", true, false), List.of(get(v, "billstatus"), v.visible.get("bar_unaudit"), v.visible.get("bar_audit")));
        assertEquals("refresh", ops(v).get(ops(v).size() - 1));
        assertEquals("C", DataStore.get(UP, get(v, "id")).get("billstatus"));
    }

    @Test
    void importFillsCompanyAndBankLocation() {
        FormView v = open(UP, null);
        // The first map has a sub account, so company and bank location are filled; the second map
        // has none, so nothing is derived.
        v.importData(List.of(Map.of("subacct", EAST_ACCT, "transamt", new BigDecimal("5")), Map.of("transamt", BigDecimal.ONE)));
        assertEquals(List.of(EAST, 301L, "上海", "上海市"), List.of(get(v, "subacct_company", 0), get(v, "entrycountry", 0), get(v, "entryprovince", 0), get(v, "entrycity", 0)));
        assertNull(get(v, "subacct_company", 1));
    }

    /**
     * Each row's channel as a string, with null where no channel is set.
     */
    private static List<Object> channels(FormView v) {
        return v.getModel().getEntryEntity("entrys").stream().map(r -> (Object) r.getString("paychanel")).toList();
    }

    @Test
    void payChannelPriorityAndSpreading() {
        // EAST gets a bank interface. Rows end up as 0 and 1 on EAST and 2 to 4 on SOUTH, and row
        // 3 is then discarded.
        FormView v = withRow(UP, EAST_ACCT);
        DynamicObject east = DataStore.load("bd_accountbanks", EAST_ACCT);
        east.set("issetbankinterface", true);
        DataStore.save(east);
        long[] subs = {EAST_ACCT, SOUTH_ACCT, SOUTH_ACCT, SOUTH_ACCT};
        for (int i = 1; i <= subs.length; i++) {
            v.click("newentry");
            v.pickF7(v.openF7("subacct", i), subs[i - 1]);
        }
        v.getModel().setValue("state", "discard", 3);
        assertEquals(List.of("online", "bei", "counter", "counter", "counter"), channels(v));
        // Setting row 2 to "online" also changes row 4, which has the same sub account and is not
        // discarded; discarded row 3 keeps "counter".
        v.getModel().setValue("paychanel", "online", 2);
        assertEquals(List.of("online", "bei", "online", "counter", "online"), channels(v));
        v.click("newentry");
        // Setting "counter" on the new row, which has no sub account, is refused with an error,
        // and its channel stays null.
        v.getModel().setValue("paychanel", "counter", 5);
        assertEquals(1, v.errors.size());
        assertEquals(Arrays.asList("online", "bei", "online", "counter", "online", null), channels(v));
    }

    @Test
    void totalsLeaveDiscardedAndDeletedRowsOut() {
        // Rows of 100 and 30 count toward the totals, while the discarded 50 and the deleted 7 do
        // not: 130 over 2 rows. Restoring row 1 gives 180 over 3.
        FormView v = open(UP, bill(UP, "A", o(), o("transamt", 100), o("transamt", 50, "state", "discard"), o("transamt", 30), o("transamt", 7, "state", "delete")));
        assertEquals(List.of(130, 2, "130.00"), List.of(((BigDecimal) get(v, "amount")).intValue(), get(v, "transcount"), v.<EntryGrid>getControl("entrys").getFloatButtomData().get("transamt")));
        v.getModel().setValue("state", "normal", 1);
        assertEquals(List.of(180, 3), List.of(((BigDecimal) get(v, "amount")).intValue(), get(v, "transcount")));
    }

    @Test
    void toolbarButtonsByStatus() {
        // Expected visible auth buttons for each status. generatevoucher must be visible only for
        // C, P and D, and a new bill shows only save and submit.
        Map<String, String> expected = Map.of(
                "A", "bar_refresh bar_save bar_del bardiscard bar_submit barcopy barcheck tblchecksource",
                "B", "bar_refresh bar_unsubmit bar_audit barcopy barcheck tblchecksource",
                "C", "bar_refresh bar_unaudit barpay barpaybei barpayconfirm barchange barchangepaytype bardiscarddetail barcheck tblchecksource",
                "P", "bar_refresh barcopy barcheck tblchecksource",
                "D", "bar_refresh barpaycancel barcopy barcheck tblchecksource tblcheckbak",
                "E", "bar_refresh barcopy");
        expected.forEach((status, buttons) -> {
            FormView v = open(UP, bill(UP, status, o(), o()));
            assertEquals(List.of(buttons.split(" ")).stream().sorted().toList(), visibleButtons(v), status);
            assertEquals("CPD".contains(status), v.visible.get("generatevoucher"), status);
        });
        assertEquals(List.of("bar_save", "bar_submit"), visibleButtons(open(UP, null)));
    }

    /**
     * Keeps the auth buttons whose visible entry is true and sorts them, so they compare with the
     * sorted expected lists.
     */
    private static List<String> visibleButtons(FormView v) {
        return Arrays.stream(kd.tmc.fbp.common.property.FcaTransBillProp.TBMAIN_AUTH_BUTTONS).filter(v.visible::get).sorted().toList();
    }

    /**
     * A negative row means no row is selected. Each case must be refused before the dialog opens,
     * and the first error is returned.
     */
    private static String discardError(Object[] head, int row, Object[]... rows) {
        FormView v = open(UP, bill(UP, "C", head, rows));
        if (row >= 0) {
            select(v, row);
        }
        v.click("bardiscarddetail");
        assertTrue(v.shownForms.isEmpty());
        return v.errors.get(0);
    }

    @Test
    void discardDetailChecks() {
        // Each line breaks one rule of the discard detail check. The final bill sets ismatchbyhead
        // without a match flag and has a "payfail" row, so it passes every check and the dialog
        // opens.
        assertTrue(discardError(o("ismatchbyhead", true, "matchflag", "1"), 0, o()).contains("匹配标识"));
        assertTrue(discardError(o(), -1, o()).contains("请先选择划拨明细"));
        assertTrue(discardError(o("billstatus", "D"), 0, o()).contains("只有已审核的单据才能作废支付明细"));
        assertTrue(discardError(o("ischangepaych", true), 0, o()).contains("变更支付渠道"));
        assertTrue(discardError(o(), 1, o(), o("state", "delete")).contains("第“2”条划拨明细已经“删除”"));
        assertTrue(discardError(o(), 0, o("entrymatchflag", "1")).contains("匹配标识不为未匹配"));
        assertTrue(discardError(o(), 0, o("paystatus", "paysuccess")).contains("不为交易失败或准备提交"));
        FormView v = open(UP, bill(UP, "C", o("ismatchbyhead", true), o(), o("paystatus", "payfail")));
        select(v, 1);
        v.click("bardiscarddetail");
        assertEquals("fca_transdiscarddlg", lastShown(v).getFormId());
    }
}
