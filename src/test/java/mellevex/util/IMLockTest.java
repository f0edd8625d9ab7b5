/*
 * Tests study locking through IMLock against database rows and the lock file under TMP/locks. It
 * covers locking through a shortcut study, lock ids and counted holds, breaking a lock with right
 * A, system-owned locks, the DontEdit state and unknown studies. Each test starts and ends by
 * deleting its users, its study rows and the lock file.
 */
package mellevex.util;

import static org.junit.Assert.*;
import static mellevex.TestDB.sql;

import java.io.File;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.erad.rmisubstitute.param.RmiLockResult;

import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.util.IMLock.StudyLockOper;

public class IMLockTest
{
    /**
     * SHORTCUT is a study row whose SRCSTUDY is SRC, so locking either one writes the lock file
     * named after SRC.
     */
    static final String SRC = "9.5.1", SHORTCUT = "9.5.2";

    private static File lockFile()
    {
        return new File(IMEnvBase.getEnv("TMP") + "/locks/r_" + SRC + ".lock");
    }

    @Before
    public void setUp() throws Exception
    {
        // Running tearDown first clears leftovers of an aborted run, so the inserts do not
        // collide.
        tearDown();
        // Only the second user holds right A, which BREAK needs.
        sql("insert into Dcuser (USERID, NAME, RIGHTS) values ('lt_ann','Lee^Ann',''), ('lt_bob','Bob^Roe','A')");
        sql("insert into Dcstudy (STYIUID, SRCSTUDY, MAINST) values (?,?,0), (?,?,0)", SRC, SRC, SHORTCUT, SRC);
        // The data location of SRC must exist; dontEditIsUneditable writes its
        // .info/storestate.rec there.
        RepositoryHandler.createLocation(RepositoryHandler.DATA, SRC, true);
    }

    @After
    public void tearDown() throws Exception
    {
        sql("delete from Dcuser where USERID like 'lt_%'");
        sql("delete from Dcstudy where STYIUID in (?,?)", SRC, SHORTCUT);
        lockFile().delete();
    }

    /* a user's lock, by its id, through the shortcut; another user fails and breaks it with right A */
    @Test
    public void lockStudyOfThisHub() throws Exception
    {
        IMSession ann = new IMSession("lt_ann");
        RmiLockResult r = IMLock.lockStudy(ann, SHORTCUT, StudyLockOper.LOCK);
        assertEquals(RmiLockResult.ResultStatus.OK, r.m_rs);
        IMProperties file = new IMProperties();
        file.recRead(lockFile().getPath());
        // The lock file records the same id that lockStudy returned, together with the owner's
        // user id.
        assertEquals(r.m_lockID, file.getProperty("id"));
        assertEquals("lt_ann", file.getProperty("userid"));
        String annID = r.m_lockID;

        assertEquals(RmiLockResult.ResultStatus.OK, IMLock.lockStudy(ann, SRC, StudyLockOper.CHECKLOCK, annID).m_rs);
        // ISLOCKED fails for the holder's own id and succeeds for another session, so it reports a
        // lock held by someone else.
        assertEquals(RmiLockResult.ResultStatus.FAILED, IMLock.lockStudy(ann, SRC, StudyLockOper.ISLOCKED, annID).m_rs);

        IMSession bob = new IMSession("lt_bob");
        RmiLockResult failed = IMLock.lockStudy(bob, SRC, StudyLockOper.LOCK);
        assertEquals(RmiLockResult.ResultStatus.FAILED, failed.m_rs);
        assertEquals("lt_ann", failed.m_descriptor.getLockOwner());
        assertEquals(RmiLockResult.ResultStatus.OK, IMLock.lockStudy(bob, SRC, StudyLockOper.ISLOCKED).m_rs);
        Properties h = IMLock.lockResToHeaders(failed, null);
        // The headers carry the owner's caret-separated name, and getLockerMessage shows it
        // reordered as given name then family name.
        assertEquals("Lee^Ann", h.getProperty("IMLockOwner"));
        assertTrue(IMLock.getLockerMessage(h).contains("Ann Lee"));

        bob.revokeRight("A");
        // Without right A, BREAK fails.
        assertEquals(RmiLockResult.ResultStatus.FAILED, IMLock.lockStudy(bob, SRC, StudyLockOper.BREAK).m_rs);
        bob.grantRight("A");
        RmiLockResult broken = IMLock.lockStudy(bob, SRC, StudyLockOper.BREAK);
        assertEquals(RmiLockResult.ResultStatus.OK, broken.m_rs);
        // After the break, the first owner's old id neither checks nor unlocks, while the new id
        // from BREAK unlocks and removes the file.
        assertEquals(RmiLockResult.ResultStatus.FAILED, IMLock.lockStudy(ann, SRC, StudyLockOper.CHECKLOCK, annID).m_rs);
        assertEquals(RmiLockResult.ResultStatus.FAILED, IMLock.lockStudy(ann, SRC, StudyLockOper.UNLOCK, annID).m_rs);
        assertEquals(RmiLockResult.ResultStatus.OK, IMLock.lockStudy(bob, SRC, StudyLockOper.UNLOCK, broken.m_lockID).m_rs);
        assertFalse(lockFile().exists());
    }

    /* the same id locks twice and must unlock twice */
    @Test
    public void lockCountsItsHolds() throws Exception
    {
        IMSession ann = new IMSession("lt_ann");
        // The IMLockID session variable sets the id that the text form of lockStudy uses and
        // returns.
        ann.sessionVariables.setProperty("IMLockID", "ann-1");
        assertEquals("ann-1", IMLock.lockStudy(ann, SRC, "Lock", null));
        Properties h = new Properties();
        assertEquals("ann-1", IMLock.lockStudy(ann, SRC, "Lock", h));
        // When headers are passed, the lock id is also written into them.
        assertEquals("ann-1", h.getProperty("IMLockID"));
        assertEquals("cIMLockID=ann-1", IMLock.getPassLockID(ann, h));
        assertEquals(RmiLockResult.ResultStatus.OK, IMLock.lockStudy(ann, SRC, StudyLockOper.UNLOCK).m_rs);
        // The second hold keeps the file after one unlock, and only the second unlock removes it.
        assertTrue(lockFile().exists());
        assertEquals(RmiLockResult.ResultStatus.OK, IMLock.lockStudy(ann, SRC, StudyLockOper.UNLOCK).m_rs);
        assertFalse(lockFile().exists());
    }

    /* the system's lock is the system's: it unlocks it without knowing its id, as a failed split does */
    @Test
    public void systemUnlocksItsOwnLock() throws Exception
    {
        IMSession sys = new IMSession("lt_ann");
        sys.setRegID("#SYSTEM#");
        sys.grantRight("1");
        // A session with reg id #SYSTEM# and right 1 gets OK for BREAK on an unlocked study and
        // holds the lock as the system.
        assertEquals(RmiLockResult.ResultStatus.OK, IMLock.lockStudy(sys, SRC, StudyLockOper.BREAK).m_rs);
        // An ordinary session of the same user id cannot unlock the system's lock.
        assertEquals(RmiLockResult.ResultStatus.FAILED, IMLock.lockStudy(new IMSession("lt_ann"), SRC, StudyLockOper.UNLOCK).m_rs);
        assertEquals(RmiLockResult.ResultStatus.OK, IMLock.lockStudy(sys, SRC, StudyLockOper.UNLOCK).m_rs);
        assertFalse(lockFile().exists());
    }

    @Test
    public void dontEditIsUneditable() throws Exception
    {
        Helper.writeTextFile(RepositoryHandler.getLocation(RepositoryHandler.DATA, SRC) + "/.info/storestate.rec", "DontEdit=yes\n");
        // DontEdit=yes in the store state gives UNEDITABLE even through the shortcut, and no lock
        // file is written.
        assertEquals(RmiLockResult.ResultStatus.UNEDITABLE, IMLock.lockStudy(new IMSession("lt_ann"), SHORTCUT, StudyLockOper.LOCK).m_rs);
        assertFalse(lockFile().exists());
    }

    @Test
    public void unknownStudyFails() throws Exception
    {
        // A study id with no Dcstudy row gives FAILED.
        assertEquals(RmiLockResult.ResultStatus.FAILED, IMLock.lockStudy(new IMSession("lt_ann"), "9.5.404", StudyLockOper.LOCK).m_rs);
    }
}
