/*
 * Tests the plugin's Main listener against a mocked server and player, with a real CraftBukkit
 * player inventory so that item changes can be read back after each event. The click helper stubs
 * the player, fills the hand and slot 1, sends a PlayerInteractEvent to bowDraw and returns the
 * event's item-use result. Each test then checks the launches, bow durability, arrow counts and
 * arrow settings.
 */
package me.lanroro.nobowdelay;

import static org.bukkit.GameMode.*;
import static org.bukkit.Material.*;
import static org.bukkit.enchantments.Enchantment.*;
import static org.bukkit.event.Event.Result.*;
import static org.bukkit.event.block.Action.*;
import static org.junit.Assert.*;
import static org.mockito.Mockito.*;

import net.minecraft.server.v1_8_R3.*;
import org.bukkit.*;
import org.bukkit.craftbukkit.v1_8_R3.inventory.*;
import org.bukkit.entity.*;
import org.bukkit.event.Event.Result;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginDescriptionFile;
import org.junit.*;

public class MainTest
{
	/**
	 * This is static because boot hands it to Bukkit once for the class, and deep stubs make
	 * getPluginManager and getWorld return mocks that can be verified.
	 */
	private static final Server server = mock(Server.class, RETURNS_DEEP_STUBS);
	/**
	 * CALLS_REAL_METHODS runs the real handler code on a mock instance.
	 */
	private final Main main = mock(Main.class, CALLS_REAL_METHODS);
	private final CraftInventoryPlayer inv = new CraftInventoryPlayer(new PlayerInventory(mock(EntityHuman.class)));
	private final Player p = mock(Player.class, RETURNS_DEEP_STUBS);
	private final Arrow arrow = mock(Arrow.class);

	@BeforeClass
	public static void boot()
	{
		DispenserRegistry.c();
		Enchantment.getEffects();
		// The real item factory makes item meta, such as enchantments, behave as it does on a
		// server.
		when(server.getItemFactory()).thenReturn(CraftItemFactory.instance());
		Bukkit.setServer(server);
	}

	private Result click(GameMode mode, Action action, ItemStack held, int arrows)
	{
		when(p.getGameMode()).thenReturn(mode);
		when(p.getInventory()).thenReturn(inv);
		// This reads the inventory on each call, so items that bowDraw swaps into the hand are
		// visible.
		when(p.getItemInHand()).thenAnswer(i -> inv.getItemInHand());
		// Only clearing the hand is routed into the inventory, which is how a broken bow becomes
		// air.
		doAnswer(i -> { inv.setItemInHand(null); return null; }).when(p).setItemInHand(null);
		doReturn(arrow).when(p).launchProjectile(Arrow.class);
		inv.setItemInHand(held);
		inv.setItem(1, new ItemStack(ARROW, arrows));
		PlayerInteractEvent e = new PlayerInteractEvent(p, action, held, null, null);
		main.bowDraw(e);
		// DENY means bowDraw handled the shot, while DEFAULT means it ignored the click.
		return e.useItemInHand();
	}

	@Test
	public void load() throws Exception
	{
		assertEquals(Main.class.getName(), new PluginDescriptionFile(getClass().getResourceAsStream("/plugin.yml")).getMain());
		main.onEnable();
		verify(server.getPluginManager()).registerEvents(main, main);
	}

	@Test
	public void survivalShotWearsTheBowAndTakesAnArrow()
	{
		assertEquals(DENY, click(SURVIVAL, RIGHT_CLICK_AIR, new ItemStack(BOW), 5));
		verify(p).launchProjectile(Arrow.class);
		// A fresh bow goes from durability 0 to 1 after one shot, and 5 arrows drop to 4.
		assertEquals(1, inv.getItemInHand().getDurability());
		assertEquals(4, inv.getItem(1).getAmount());
		verifyNoInteractions(arrow);
	}

	@Test
	public void enchantmentsReachTheArrowAndInfinityKeepsIt()
	{
		ItemStack bow = new ItemStack(BOW);
		bow.addEnchantment(ARROW_KNOCKBACK, 1);
		bow.addEnchantment(ARROW_FIRE, 1);
		bow.addEnchantment(ARROW_DAMAGE, 1);
		bow.addEnchantment(ARROW_INFINITE, 1);
		click(SURVIVAL, RIGHT_CLICK_AIR, bow, 5);
		verify(arrow).setKnockbackStrength(1);
		// With Flame at level 1 the arrow gets 80 fire ticks, and Infinity leaves all 5 arrows in
		// slot 1.
		verify(arrow).setFireTicks(80);
		verify(arrow).setCritical(true);
		assertEquals(5, inv.getItem(1).getAmount());
	}

	@Test
	public void creativeFiresWithoutArrowsAndKeepsTheBow()
	{
		assertEquals(DENY, click(CREATIVE, RIGHT_CLICK_BLOCK, new ItemStack(BOW), 0));
		verify(p).launchProjectile(Arrow.class);
		assertEquals(0, inv.getItemInHand().getDurability());
	}

	@Test
	public void noArrowsAnotherItemOrALeftClickDoNothing()
	{
		// Each call here leaves one condition unmet, so none of them may launch.
		assertEquals(DEFAULT, click(SURVIVAL, RIGHT_CLICK_AIR, new ItemStack(BOW), 0));
		assertEquals(DEFAULT, click(SURVIVAL, RIGHT_CLICK_AIR, new ItemStack(STICK), 5));
		assertEquals(DEFAULT, click(SURVIVAL, LEFT_CLICK_AIR, new ItemStack(BOW), 5));
		verify(p, never()).launchProjectile(Arrow.class);
	}

	@Test
	public void shotAfter384BreaksTheBowAndStillFires()
	{
		// Starting at durability 384, one more shot breaks the bow, yet the arrow is still fired.
		click(SURVIVAL, RIGHT_CLICK_AIR, new ItemStack(BOW, 1, (short) 384), 5);
		assertEquals(AIR, inv.getItemInHand().getType());
		verify(p.getWorld()).playSound(p.getLocation(), Sound.ITEM_BREAK, 1.0F, 1.0F);
		verify(p).launchProjectile(Arrow.class);
	}

	@Test
	public void arrowHitRemovesArrowsOnly()
	{
		Snowball snowball = mock(Snowball.class);
		main.arrowHit(new ProjectileHitEvent(arrow));
		main.arrowHit(new ProjectileHitEvent(snowball));
		verify(arrow).remove();
		verify(snowball, never()).remove();
	}
}
