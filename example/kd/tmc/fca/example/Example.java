/*
 * The example: does the host's part. It seeds a small data set, opens a new up transfer bill, a new
 * down transfer bill, a new up application and the up transfer bill list with the real plugins, acts
 * on them a little as a user would and prints what each view shows.
 */
package kd.tmc.fca.example;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.form.FormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.list.ListShowParameter;
import kd.bos.list.ListView;
import kd.tmc.fca.formplugin.applytransbill.ApplyTransBillEdit;
import kd.tmc.fca.formplugin.transbill.TransBillEdit;
import kd.tmc.fca.formplugin.transbill.TransBillList;

public class Example {

    /**
     * Seeding comes first: it clears and refills the store and sets the current user and the login
     * org in RequestContext, which every view opened below reads.
     */
    public static void main(String[] args) {
        SampleData.seed();

        // Each view opens on a BillShowParameter that holds only a form id, so it starts as a new
        // bill; TransBillEdit serves both the up and the down transfer bill here.
        FormView up = FormView.open(bill("fca_transupbill"), new TransBillEdit());
        System.out.println("== New up transfer bill");
        up.click("newentry");
        // openF7 returns the lookup's list parameter, and pickF7 answers it with the account's id,
        // as a user picking from the lookup would.
        up.pickF7(up.openF7("subacct", 0), SampleData.EAST_ACCT);
        // setValue goes through the model, so any change handling of the plugin runs as it would
        // for typed input; the tests use the same path.
        up.getModel().setValue("transamt", new BigDecimal("1200"), 0);
        print(up);
        // Saving assigns the bill's primary key, which is read back right after from the data
        // entity.
        up.click("bar_save");
        System.out.println("saved as bill " + up.getModel().getDataEntity().getPkValue());

        FormView down = FormView.open(bill("fca_transdownbill"), new TransBillEdit());
        System.out.println("== New down transfer bill");
        // The down bill and the application are only printed, to show what a new bill is filled
        // with.
        print(down);

        FormView apply = FormView.open(bill("fca_applytransupbill"), new ApplyTransBillEdit());
        System.out.println("== New up transfer application");
        print(apply);

        // The list opens on a ListShowParameter whose bill form id names the bill type to list.
        ListShowParameter listParam = new ListShowParameter();
        listParam.setBillFormId("fca_transupbill");
        ListView list = ListView.open(listParam, new TransBillList());
        System.out.println("== Up transfer bill list: click tblnew");
        // Clicking tblnew may ask first; each recorded confirmation is an array, and its first two
        // items are printed on two lines.
        list.click("tblnew");
        for (Object[] confirm : list.confirms) {
            System.out.println("confirm: " + confirm[0]);
            System.out.println("         " + confirm[1]);
        }
        // Answering Yes lets the list show a form; the first shown form is a ListShowParameter,
        // hence the cast, and its caption, bill form id and filter custom parameter are printed.
        list.answer(MessageBoxResult.Yes);
        System.out.println("Yes opens: " + list.shownForms.get(0).getCaption() + " ("
                + ((ListShowParameter) list.shownForms.get(0)).getBillFormId() + ", filter " + list.shownForms.get(0).getCustomParam("filter") + ")");
    }

    /**
     * No pk is set, so the view opens a new bill of the entity, not a saved one.
     */
    private static BillShowParameter bill(String entity) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(entity);
        return p;
    }

    /** Prints the form's fields and rows, a reference by its name, then its tips and errors. */
    private static void print(FormView view) {
        // Top-level properties are walked in the entity type's order: a collection value is taken
        // as entry rows with one line per row, and a null value is skipped.
        DynamicObject bill = view.getModel().getDataEntity();
        for (DynamicProperty p : bill.getDataEntityType().getProperties().values()) {
            Object v = bill.get(p.getName());
            if (v instanceof DynamicObjectCollection) {
                int i = 0;
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    StringBuilder sb = new StringBuilder("  " + p.getName() + "[" + i++ + "]");
                    for (Map.Entry<String, Object> e : row.getValues().entrySet()) {
                        // Null row values are left out, so a row line shows only the filled
                        // fields.
                        if (e.getValue() != null) {
                            sb.append(" ").append(e.getKey()).append("=").append(text(e.getValue()));
                        }
                    }
                    System.out.println(sb);
                }
            } else if (v != null) {
                System.out.println(p.getName() + ": " + text(v));
            }
        }
        // Tips and errors are whatever the view collected while opening and acting.
        view.tips.forEach(t -> System.out.println("tip: " + t));
        view.errors.forEach(t -> System.out.println("error: " + t));
    }

    private static String text(Object v) {
        // A reference prints as its name, or as its bank account number when it has no name, then
        // # and its key; the seeded east account prints as 6225000002#402.
        if (v instanceof DynamicObject) {
            DynamicObject ref = (DynamicObject) v;
            Object name = ref.get("name");
            return (name != null ? name : ref.get("bankaccountnumber")) + "#" + ref.getPkValue();
        }
        // A multi-select value holds rows whose fbasedataid points to the chosen record; each
        // prints as a reference, space separated, so one currency row prints as the currency's
        // name followed by #201.
        if (v instanceof DynamicObjectCollection) {
            StringBuilder sb = new StringBuilder();
            for (DynamicObject row : (DynamicObjectCollection) v) {
                sb.append(text(row.get("fbasedataid"))).append(" ");
            }
            return sb.toString().trim();
        }
        // toPlainString avoids exponent form: a value of 1.2E+3 prints as 1200.
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        return String.valueOf(v);
    }
}
